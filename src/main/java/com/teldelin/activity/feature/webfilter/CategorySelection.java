/*
 * Holds the display state of one category in a selection list: its name, whether it is enabled or
 * locked, and whether it has subcategories, each with a plain setter and getter.
 */
package com.teldelin.activity.feature.webfilter;

public class CategorySelection implements Comparable<CategorySelection>
{
  private boolean enabled;
  private boolean hasSubCategories;
  private boolean locked;
  private String name;

  public void setDescription(String description)
  {
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setHasSubCategories(boolean hasSubCategories)
  {
    this.hasSubCategories = hasSubCategories;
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
   * Every pair compares equal, so a stable sort such as Collections.sort keeps the existing order.
   */
  public int compareTo(CategorySelection other)
  {
    return 0;
  }

  public void setLocked(boolean locked)
  {
    this.locked = locked;
  }
}
