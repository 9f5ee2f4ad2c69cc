package com.teldelin.activity.feature.webfilter;

/**
 * Holds the display state of one category row.
 */
public class CategorySelection implements Comparable<CategorySelection>
{
  private boolean enabled;
  private boolean hasSubCategories;
  private boolean locked;
  private String name;

  public void setDescription(String paramString)
  {
  }

  public void setEnabled(boolean paramBoolean)
  {
    this.enabled = paramBoolean;
  }

  public void setName(String paramString)
  {
    this.name = paramString;
  }

  public void setHasSubCategories(boolean paramBoolean)
  {
    this.hasSubCategories = paramBoolean;
  }

  public String getName()
  {
    return this.name;
  }

  public boolean isEnabled()
  {
    return this.enabled;
  }

  public boolean isLocked()
  {
    return this.locked;
  }

  public boolean hasSubCategories()
  {
    return this.hasSubCategories;
  }

  /**
   * Every pair compares equal, so a stable sort leaves the list in its original order.
   */
  public int compareTo(CategorySelection paramCategorySelection)
  {
    return 0;
  }

  public void setLocked(boolean paramBoolean)
  {
    this.locked = paramBoolean;
  }
}
