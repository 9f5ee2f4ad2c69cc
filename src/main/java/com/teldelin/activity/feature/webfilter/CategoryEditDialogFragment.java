/*
 * Shows one web filter category for one age range and lets the user switch it on or off with a
 * single toggle. onCreate reads the age range and category id from the arguments, onCreateView
 * binds the views, onResume loads the category from WebFilterCategoryStore and fills them, and
 * onStart sizes the window. A toggle change goes through setCategoryEnabled, which saves the
 * category, raises the shared settings-changed flag, reloads MonitorState's blocked categories and
 * records the change as JSON in the "monitor" preferences. The hosting activity must implement
 * CategoryDialogListener, and it is told on detach if any toggle ran.
 */
package com.teldelin.activity.feature.webfilter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.teldelin.bo.WebFilterCommandBO;
import com.teldelin.bo.WebFilterCommandCategoryBO;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.Logger;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class CategoryEditDialogFragment extends DialogFragment
{
  /**
   * Set once a toggle has been saved; onDetach uses it to decide whether to call the listener.
   */
  private boolean changed;
  private int categoryId;
  private ListView categoryList;
  private TextView categoryNameView;
  private WebFilterCategoryStore categoryStore;
  private WebCategory currentCategory;
  private TextView descriptionView;
  private Button doneButton;
  private CategoryDialogListener listener;
  private TextView kidSafeDetailsView;
  private TextView kidSafeStatusView;
  /**
   * Tag of the inflated root view, which tells onStart which layout variant was chosen; it must be
   * non-null by then because onStart calls equalsIgnoreCase on it.
   */
  private String layoutTag;
  private ToggleButton masterToggle;
  private Button resetButton;
  private TextView subCategoryTextView;
  private TextView agerangeText;
  private TextView subcategoryEmptyView;
  private TextView titleView;
  /**
   * Index 0 to 4 choosing which age flag is read and written: 0 User5, 1 User10, 2 User14, 3
   * User17, 4 User18. It also indexes the webFilterAgeRange string array.
   */
  private int ageRange;
  
  public CategoryEditDialogFragment() {}


  /**
   * Stores the inverse of the toggle in the flag for the current age range, so switching on writes
   * false and switching off writes true. For example, with ageRange 3 and the toggle turned off,
   * setUser17(true) is stored. For an index outside 0 to 4 no flag changes, yet the category is
   * still written and the steps below still run.
   */
  private void setCategoryEnabled(boolean enabled)
  {
    switch(ageRange){
    case 0:
      if (enabled == false) {
    	  currentCategory.setUser5(true);
      } else {
    	  currentCategory.setUser5(false);
      }
      break;
    case 1:
    	 if (enabled == false) {
       	  currentCategory.setUser10(true);
         } else {
       	  currentCategory.setUser10(false);
         }
    	break;
    case 2:
   	 if (enabled == false) {
      	  currentCategory.setUser14(true);
        } else {
      	  currentCategory.setUser14(false);
        }
    	break;
    case 3:
   	 if (enabled == false) {
     	  currentCategory.setUser17(true);
       } else {
     	  currentCategory.setUser17(false);
       }
   	break;
    case 4:
  	 if (enabled == false) {
     	  currentCategory.setUser18(true);
       } else {
     	  currentCategory.setUser18(false);
       }
  	break;
    default:
    	break;
    }

    this.categoryStore.openWritable();
    this.categoryStore.updateUserSettings(this.currentCategory);
    this.categoryStore.close();
    notifySettingsChanged(getActivity());
    // storeCategoryChange reads the flag back from currentCategory, so it must run after the
    // switch above.
    storeCategoryChange(currentCategory, ageRange);
    this.changed = true;
  }

  /**
   * Casts the host activity to CategoryDialogListener and rethrows ClassCastException naming the
   * activity if it does not implement it, so the problem shows at attach time rather than later in
   * onDetach.
   */
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    try
    {
      this.listener = ((CategoryDialogListener)activity);
      return;
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException(activity.toString() + " must " + "implement OnHeadlineSelectedListener");
    }
  }

  /**
   * Without arguments, ageRange and categoryId stay at 0, which means the first age range and
   * category id 0.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (args != null)
    {
      boolean hasSubcategories = args.getBoolean("hasSubCategories");
      this.ageRange = args.getInt("ageRange");
      this.categoryId = args.getInt("categoryID");
    }
    // The style must be set here, before the dialog is built; the title bar is dropped because the
    // layout has its own title view.
    setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialogBackground);
  }
  


  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    
	View view = inflater.inflate(R.layout.webfilter_custom_edit_small, container, false);
    agerangeText=(TextView) view.findViewById(R.id.subTitle);
    // ageRange must be a valid index into this array, otherwise the lookup throws
    // ArrayIndexOutOfBoundsException.
    String[] agerange = getResources().getStringArray(R.array.webFilterAgeRange);
    String fullDescription=getResources().getString(R.string.webfilterAgeRange);
    agerangeText.setText(fullDescription+" "+agerange[ageRange]);
  
    this.kidSafeStatusView = ((TextView)view.findViewById(R.id.webfilterKidSafeStatus));
    
    this.kidSafeDetailsView = ((TextView)view.findViewById(R.id.webfilterKidSafeDetails));
    this.categoryList = ((ListView)view.findViewById(R.id.categoryList));
    this.subcategoryEmptyView = ((TextView)view.findViewById(R.id.subcategoryEmptyText));
    this.categoryList.setEmptyView(this.subcategoryEmptyView);
    this.doneButton = ((Button)view.findViewById(R.id.buttonCategoryDone));
    this.doneButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        CategoryEditDialogFragment.this.dismiss();
      }
    });
    this.resetButton = ((Button)view.findViewById(R.id.buttonCategoryDefaultReset));
    this.resetButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        CategoryEditDialogFragment.this.resetToDefaults();
      }
    });
    this.titleView = ((TextView)view.findViewById(R.id.title));
    this.categoryNameView = ((TextView)view.findViewById(R.id.categoryName));
    this.descriptionView = ((TextView)view.findViewById(R.id.webfilterCategoryDescription));
    this.subCategoryTextView = ((TextView)view.findViewById(R.id.webfilterSubCategoryText));
    this.masterToggle = ((ToggleButton)view.findViewById(R.id.buttonCategoryMasterOnOff));
    this.layoutTag = ((String)view.getTag());
    return view;
  }

  public void onDestroy()
  {
    super.onDestroy();
  }

  /**
   * Calls the listener only when setCategoryEnabled ran during this instance, so opening and
   * closing the dialog without changes triggers nothing.
   */
  public void onDetach()
  {
    if (this.changed)
      this.listener.onCategoryDialogDismissed();
    super.onDetach();
  }

  public void onPause()
  {
    super.onPause();
  }

  /**
   * Re-reads the category from the store on every resume, so the views show the saved flags.
   */
  public void onResume()
  {
    super.onResume();
    this.categoryStore = WebFilterCategoryStore.getInstance(getActivity());
    this.categoryStore.openWritable();
    this.currentCategory = this.categoryStore.getById(this.categoryId);
    this.categoryNameView.setText(this.currentCategory.getCategory());
    this.titleView.setText(getResources().getString(R.string.webfilterCustomEditTitle) + " " + this.currentCategory.getCategory());
    this.descriptionView.setText(this.currentCategory.getDescription());
    // kidSafe is read before the store is closed. It is then matched case-insensitively, with
    // MAYBE and PER HOST sharing the mixed text and any unlisted value showing the error text.
    String kidSafe = this.currentCategory.getKidSafe();
    this.categoryStore.close();
    this.kidSafeStatusView.setText(getResources().getString(R.string.webfilterKidSafeStatus) + " " + kidSafe);
    if (kidSafe.equalsIgnoreCase("YES"))
      this.kidSafeDetailsView.setText(R.string.webfilterKidSafeYes);
    else if (kidSafe.equalsIgnoreCase("NO"))
      this.kidSafeDetailsView.setText(R.string.webfilterKidSafeNo);
    else if (kidSafe.equalsIgnoreCase("DEPENDS"))
      this.kidSafeDetailsView.setText(R.string.webfilterKidSafeDepends);
    else if (kidSafe.equalsIgnoreCase("MIXED"))
      this.kidSafeDetailsView.setText(R.string.webfilterKidSafeMixed);
    else if (kidSafe.equalsIgnoreCase("DANGER"))
      this.kidSafeDetailsView.setText(R.string.webfilterKidSafeDanger);
    else if (kidSafe.equalsIgnoreCase("MAYBE"))
      this.kidSafeDetailsView.setText(R.string.webfilterKidSafeMixed);
    else if (kidSafe.equalsIgnoreCase("PER HOST"))
      this.kidSafeDetailsView.setText(R.string.webfilterKidSafeMixed);
    else
      this.kidSafeDetailsView.setText(R.string.errorPleaseTryAgainContactDev);
    
    
    // The reset button and the subcategory views are hidden, which leaves the master toggle as the
    // only control.
    this.resetButton.setVisibility(View.GONE);
    
    this.subCategoryTextView.setVisibility(View.GONE);
    this.categoryList.setVisibility(View.GONE);
    this.subcategoryEmptyView.setVisibility(View.GONE);

    
   // Checked means the age flag is false. An ageRange outside 0 to 4 leaves the toggle as it is
   // and shows the error toast.
   switch(ageRange){
   case 0:	   
    this.masterToggle.setChecked(!currentCategory.getUser5());
    break;
   case 1:	   
	    this.masterToggle.setChecked(!currentCategory.getUser10());
	    break;
   case 2:	   
	    this.masterToggle.setChecked(!currentCategory.getUser14());  
	    break;
   case 3:	   
	    this.masterToggle.setChecked(!currentCategory.getUser17());
	    break;
   case 4:	   
	    this.masterToggle.setChecked(!currentCategory.getUser18());
	    break;
   default:
	    Toast.makeText(getActivity(),getResources().getString(R.string.errorPleaseTryAgainContactDev),Toast.LENGTH_SHORT).show();
    break;
   
   }
    
    // The listener is attached after the initial state is set, so on the first resume filling in
    // the toggle saves nothing. From then on, each user change calls setCategoryEnabled.
    this.masterToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        CategoryEditDialogFragment.this.setCategoryEnabled(isChecked);
      }
    });
  }

  /**
   * Sizes the window as a fraction of the screen, chosen by the layout tag: layout-land gives 80%
   * by 90%, layout-sw600dp-land gives 70% by 80%, and anything else gives 60% by 70%. For example,
   * a 1280 by 800 display with another tag gives 768 by 560 pixels. It returns early when there is
   * no dialog, as when the fragment is embedded instead of shown as a dialog.
   */
  public void onStart()
  {
    super.onStart();
    if (getDialog() == null)
      return;
    DisplayMetrics metrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    if (this.layoutTag.equalsIgnoreCase("layout-land"))
    {
      getDialog().getWindow().setLayout((int)(0.8F * metrics.widthPixels), (int)(0.9F * metrics.heightPixels));
      return;
    }
    if (this.layoutTag.equalsIgnoreCase("layout-sw600dp-land"))
    {
      getDialog().getWindow().setLayout((int)(0.7F * metrics.widthPixels), (int)(0.8F * metrics.heightPixels));
      return;
    }
    getDialog().getWindow().setLayout((int)(0.6F * metrics.widthPixels), (int)(0.7F * metrics.heightPixels));
  }

  public void onStop()
  {
    super.onStop();
  }

  private void resetToDefaults()
  {
  }

  
  /**
   * Raises the webFilterSettingsChanged flag that WebFilterPrefs reads and clears, then reloads
   * MonitorState's blocked categories. commit writes the flag synchronously before the reload,
   * while WebFilterPrefs.markSettingsChanged uses apply.
   */
  public static void notifySettingsChanged(Context context)
  {
    SharedPreferences.Editor editor = context.getSharedPreferences("monitor", 0).edit();
    editor.putBoolean("webFilterSettingsChanged", true);
    editor.commit();
    MonitorState.loadBlockedCategories(context);
    Logger.log("category", "webFilterSettingsChanged");
  }

  /**
   * Implemented by the hosting activity and called from onDetach after at least one change was
   * saved.
   */
  public static abstract interface CategoryDialogListener
  {
    public abstract void onCategoryDialogDismissed();
  }
  
  /**
   * Merges one category's new flag into the JSON command kept under WEB_FILTER_CATEGORY_CHAGNES in
   * the "monitor" preferences, then writes the whole command back, so changes for several
   * categories and age ranges build up. The branch is chosen by the ageRange field, which
   * setCategoryEnabled also passes as selectedAgeRange.
   */
  private void storeCategoryChange(WebCategory webcat,int selectedAgeRange)
  {
    boolean isCategoryInList = false;
	SharedPreferences prefs = getActivity().getSharedPreferences("monitor", 0);
    // A missing key yields "{}", which Gson parses into a command object instead of null.
    String jsonChanges = prefs.getString("WEB_FILTER_CATEGORY_CHAGNES","{}");
    Gson jMapper=new Gson();
    WebFilterCommandBO webFilterCommand=new WebFilterCommandBO();

    // If parsing fails, the error is logged and the empty command created above is kept, so the
    // stored JSON is replaced by one holding only this change.
    try{
    	webFilterCommand = jMapper.fromJson(jsonChanges, WebFilterCommandBO.class);
    }
    catch(Exception e){
        Logger.log("category", "storeCategoryChange error: "+e.getMessage());
    }

    List<WebFilterCommandCategoryBO> categoriesCP = new ArrayList<WebFilterCommandCategoryBO>();
    // New entry, used only when the category has no entry yet in the chosen age list; ids are kept
    // as strings.
    WebFilterCommandCategoryBO category = new WebFilterCommandCategoryBO();
    category.setId( Integer.toString(webcat.getId() ) );
    
    
    // Each case works the same way with its own list and flag: it reuses the stored list when one
    // exists, sets cp on every entry whose id matches, and otherwise appends a new entry and
    // attaches the list. cp is 1 when the age flag is true and 0 otherwise. For example, category
    // 12 at ageRange 2 with User14 true leaves the category2 list holding id "12" with cp 1.
    switch(ageRange){
    case 0:
    	if(webFilterCommand!=null && webFilterCommand.getCategory0()!=null) {categoriesCP = webFilterCommand.getCategory0();}
    	for (WebFilterCommandCategoryBO cpitem : categoriesCP) { 
    		if ( Integer.toString(webcat.getId()).equalsIgnoreCase(cpitem.getId()) ){ 
    			cpitem.setCp(new Integer(webcat.getUser5() ? 1 : 0));  
    			Logger.log("category", "storeCategoryChange for existing category: "+ cpitem.getCp()); 
    			isCategoryInList = true; 
    		}
    	}   
        if (!isCategoryInList) {
            category.setCp(new Integer(webcat.getUser5() ? 1 : 0)) ;
            categoriesCP.add(category);
            if (webFilterCommand != null) {
                webFilterCommand.setCategory0(categoriesCP);
            }
            
            Logger.log("category", "storeCategoryChange for a new category: "+category.getCp());
        }
    	break;
    case 1:
    	if(webFilterCommand!=null && webFilterCommand.getCategory1()!=null) {categoriesCP = webFilterCommand.getCategory1();}
        for (WebFilterCommandCategoryBO cpitem : categoriesCP) {
            if ( Integer.toString(webcat.getId()).equalsIgnoreCase(cpitem.getId()) ){         
                cpitem.setCp(new Integer(webcat.getUser10() ? 1 : 0));  
                Logger.log("category", "storeCategoryChange for existing category: "+cpitem.getCp());
                isCategoryInList = true; 
            }
        }   
        if (!isCategoryInList) {
            category.setCp(new Integer(webcat.getUser10() ? 1 : 0)) ;
            categoriesCP.add(category);
            if (webFilterCommand != null) {
                webFilterCommand.setCategory1(categoriesCP);
            }
            
            Logger.log("category", "storeCategoryChange for a new category: "+category.getCp());
        }
    	break;        	 
    case 2:
    	if(webFilterCommand!=null && webFilterCommand.getCategory2() !=null) {categoriesCP = webFilterCommand.getCategory2(); }
        for (WebFilterCommandCategoryBO cpitem : categoriesCP) { 
            if ( Integer.toString(webcat.getId()).equalsIgnoreCase(cpitem.getId()) ){ 
                cpitem.setCp(new Integer(webcat.getUser14() ? 1 : 0));  
                Logger.log("category", "storeCategoryChange for existing category: "+ cpitem.getCp()); 
                isCategoryInList = true; 
            }
        }   
        if (!isCategoryInList) {
            category.setCp(new Integer(webcat.getUser14() ? 1 : 0)) ;
            categoriesCP.add(category);
            if (webFilterCommand != null) {
                webFilterCommand.setCategory2(categoriesCP);
            }
            
            Logger.log("category", "storeCategoryChange for a new category: "+category.getCp());
        }
    	break;
    case  3:
    	if( webFilterCommand!=null && webFilterCommand.getCategory3() !=null) { categoriesCP = webFilterCommand.getCategory3();}

        for (WebFilterCommandCategoryBO cpitem : categoriesCP) { 
            if ( Integer.toString(webcat.getId()).equalsIgnoreCase(cpitem.getId()) ){ 
                cpitem.setCp(new Integer(webcat.getUser17() ? 1 : 0));  
                Logger.log("category", "storeCategoryChange for existing category: "+ cpitem.getCp()); 
                isCategoryInList = true; 
            }
        }   
        if (!isCategoryInList) {
            category.setCp(new Integer(webcat.getUser17() ? 1 : 0)) ;
            categoriesCP.add(category);
            if (webFilterCommand != null) {
                webFilterCommand.setCategory3(categoriesCP);
            }
            
            Logger.log("category", "storeCategoryChange for a new category: "+category.getCp());
        }
    	break;
    case 4:
    	if(webFilterCommand!=null && webFilterCommand.getCategory4() !=null) {categoriesCP = webFilterCommand.getCategory4(); }
        for (WebFilterCommandCategoryBO cpitem : categoriesCP) { 
  
            if ( Integer.toString(webcat.getId()).equalsIgnoreCase(cpitem.getId()) ){ 
                cpitem.setCp(new Integer(webcat.getUser18() ? 1 : 0));  
                Logger.log("category", "storeCategoryChange for existing category: "+ cpitem.getCp()); 
                isCategoryInList = true; 
            }
        }   
        if (!isCategoryInList) {
            category.setCp(new Integer(webcat.getUser18() ? 1 : 0)) ;
            categoriesCP.add(category);
            if (webFilterCommand != null) {
                webFilterCommand.setCategory4(categoriesCP);
            }
            
            Logger.log("category", "storeCategoryChange for a new category: "+category.getCp());
        }
    	break;
    default:
    	break;
    }
    
    // The whole command is serialised and committed on each toggle, overwriting the previous JSON.
    String webFilterCommandJson = jMapper.toJson(webFilterCommand);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("WEB_FILTER_CATEGORY_CHAGNES", webFilterCommandJson);
    editor.commit();
    Logger.log("category", "storeCategoryChange: " + ' ' + webFilterCommandJson);

  } 
  
}
