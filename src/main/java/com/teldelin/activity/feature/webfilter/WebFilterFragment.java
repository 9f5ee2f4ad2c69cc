/*
 * Parental web-filter settings screen. onResume reads the "monitor" and "safe_browser_prefs_key"
 * shared preferences, shows either the enabled or the disabled layout, and fills two lists:
 * category rows from WebFilterCategoryStore, shown for the chosen age range, and allowed or
 * blocked URLs from MonitorDatabaseAdapter. Each user action (toggle, age spinner, add or delete
 * URL, block all, reset defaults, browser dialogs) writes preferences or database rows and then
 * calls WebFilterPrefs.markSettingsChanged. onStop checks that flag and, when it is set, reloads
 * MonitorState and uploads the local config through WebFilterCommand. The category store is opened
 * in onResume and closed and nulled in onPause, so code that reads filterDatabase expects to run
 * between those two calls.
 */
package com.teldelin.activity.feature.webfilter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.teldelin.activity.feature.HelpFeatureActivity;
import com.teldelin.command.WebFilterCommand;
import com.teldelin.database.MonitorDatabaseAdapter;
import com.teldelin.service.MonitorState;
import com.teldelin.util.BrowserUtils;
import com.teldelin.util.Logger;
import com.teldelin.tabletsecurity.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WebFilterFragment extends Fragment {
   /**
    * Static, so every instance of this fragment shares it. onResume loads it from
    * "webFilterUseMMGBrowser", and both browser dialog callbacks rewrite it. It decides whether
    * BrowserUtils enables or disables the browser and whether the two safe-browser checkboxes are
    * shown.
    */
   private static boolean useMmgBrowser = false;

   private TextView browserStatusText;
   /**
    * Opened with openWritable in onResume, then closed and set to null in onPause. The async tasks
    * check it for null in onPostExecute, so a null value means the fragment was paused while the
    * task ran.
    */
   private WebFilterCategoryStore filterDatabase;
   private LinearLayout browserSelectionArea;
   private Button selectFromHistoryButton;
   private Button addAllowButton;
   private Button addBlockButton;
   private ListView categoryList;
   private ListView overrideList;
   private UrlListAdapter urlAdapter;
   private Cursor categoryCursor;
   private CategoryCursorAdapter categoryAdapter;
   private Button resetDefaultsButton;
   /**
    * Mirrors the "webFilterSearchAllowed" preference. showEnabledState and showDisabledState copy
    * it into the toggle, and it decides which of the two layouts onResume shows.
    */
   private boolean searchAllowed;
   /**
    * Decides whether the browser selection area is visible. onResume sets it true only when the
    * initial choice was already made and useMmgBrowser is true. Confirming the switch-to-Chrome
    * dialog clears it.
    */
   private boolean mmgBrowserSelected;
   private Button blockAllButton;
   private Button clearOverrideButton;
   private Spinner ageSpinner;
   private TextView modeText;
   private TextView listEmptyText;
   private ToggleButton enableToggle;
   private TextView statusText;
   private TextView ageRangeText;
   private TextView ageRangeLabel;
   /**
    * Spinner position of the last confirmed age. The spinner listener compares each new position
    * against it, so programmatic setSelection calls that land on the same value do not open the
    * confirmation dialog.
    */
   private int ageSelection;
   /**
    * Tag of the inflated root view. It is compared with "layout-land" to pick text sizes and
    * categoryText visibility, so the layout must set a non-null tag.
    */
   private String layoutTag;
   /**
    * Reread from "webFilterAge" in each onResume. It selects which USER_ column, 0 to 4, the
    * category adapter and both async tasks use, and it indexes the webFilterAgeRange string array.
    */
   private int ageRangeIndex;
   /**
    * listFirstPosition and listTopOffset hold the category list's scroll state. saveListPosition
    * writes them, and setSelectionFromTop restores them after the list is rebuilt.
    */
   private int listFirstPosition;
   private int listTopOffset;
   private Activity activity;
   private TextView categoryText;
   private CheckBox downloadsCheckBox;
   private CheckBox locationCheckBox;
   private Button changeBrowserButton;



   /**
    * Orders override URLs so allowed (enabled) entries come before blocked (locked) ones. An
    * enabled m1 against a locked m2 gives -1, the reverse gives 1, and every other pair gives 0.
    * Example: [blocked a.com, allowed b.com] sorts to [allowed b.com, blocked a.com].
    * Collections.sort is stable, so entries that compare equal keep the order the database
    * returned.
    */
   private static Comparator<? super CategorySelection> urlComparator = new Comparator<CategorySelection>() {
      public int compare(CategorySelection m1, CategorySelection m2) {
         // The items you want to always be above
         int cmp = 0;
         if (m1.isEnabled() && m2.isLocked()) {
            cmp = -1;
         }
         if (m1.isLocked() && m2.isEnabled()) {
            cmp = 1;
         }
         if (m1.isEnabled() && m2.isEnabled()) {
            return 0;
         }
         return cmp;
      }
   };

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Cached here because the dialogs, database adapters and async tasks below build on this
      // Activity context rather than calling getActivity each time.
      activity = getActivity();
      // Without this, the framework never calls onCreateOptionsMenu for this fragment, and the
      // help item never appears.
      setHasOptionsMenu(true);
   }

   /******************************************************************************************************
    *** Drop Down Menu Handler *******************************************************************************
    *****************************************************************************************************/
   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
      super.onCreateOptionsMenu(menu, inflater);

      // Removes items already in the menu, so it holds only the entries from
      // web_filter_toolbar_menu.
      menu.clear();
      inflater.inflate(R.menu.web_filter_toolbar_menu, menu);

   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == R.id.webFilterHelp) {
         help(null);
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   public void help(View v) {
      Bundle bundle = new Bundle();
      // Uses a fixed position in the featurehelpItem array as the feature name for
      // HelpFeatureActivity, so reordering that array changes which help page opens.
      bundle.putString("featureName", getResources().getStringArray(R.array.featurehelpItem)[13]);
      Intent intent = new Intent().setClass(activity, HelpFeatureActivity.class);
      // NEW_TASK lets the help activity start as its own task.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtras(bundle);
      startActivity(intent);

   }
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.web_filter_rb, viewGroup, false);

      statusText = (TextView) view.findViewById(R.id.webfilterStatusText);
      enableToggle = (ToggleButton) view.findViewById(R.id.buttonWFEnabled);

      // When enabling, it stores the flag, switches to the enabled layout, offers the
      // switch-to-Chrome dialog if the browser selection area is shown, and enables the browser if
      // the browser preference is set. When disabling, it stores the flag, hides everything and
      // always disables the browser.
      enableToggle.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences("monitor", Context.MODE_PRIVATE);
            SharedPreferences.Editor settingsEditor = settings.edit();

            if (enableToggle.isChecked()) {
               searchAllowed = true;
               settingsEditor.putBoolean("webFilterSearchAllowed", true);
               showEnabledState(mmgBrowserSelected);
               if (mmgBrowserSelected) {
                  showBrowserSwitchDialog();
               }
               if (useMmgBrowser) {
                  BrowserUtils.enableBrowser(getActivity());
               }

            } else {
               searchAllowed = false;
               settingsEditor.putBoolean("webFilterSearchAllowed", false);
               showDisabledState();
               BrowserUtils.disableBrowser(getActivity());
            }
            // apply saves the edit asynchronously. The changed flag is set right after, so the
            // next onStop uploads the new state.
            settingsEditor.apply();
            //Indicate that web filter settings have changed.
            WebFilterPrefs.markSettingsChanged(getActivity());
         }

      });

      ageRangeText = (TextView) view.findViewById(R.id.ageRangeText);

      ageSpinner = (Spinner) view.findViewById(R.id.spinnerAge);

      // Android also fires onItemSelected when code calls setSelection, for example in
      // showEnabledState. Comparing against ageSelection keeps those calls from prompting; only a
      // real change opens confirmAgeChange.
      ageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (ageSelection != pos) {
               confirmAgeChange(pos);
            }

         }

         @Override
         public void onNothingSelected(AdapterView<?> arg0) {
         }

      });

      modeText = (TextView) view.findViewById(R.id.modeText);

      ageRangeLabel = (TextView) view.findViewById(R.id.ageRange);


      categoryText = (TextView) view.findViewById(R.id.categoryText);
      categoryList = (ListView) view.findViewById(R.id.categoryList);

      clearOverrideButton = (Button) view.findViewById(R.id.buttonClearOverrideList);
      clearOverrideButton.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View arg0) {
            clearOverrides();
         }

      });

      overrideList = (ListView) view.findViewById(R.id.listOfOverrideURLs);
      listEmptyText = (TextView) view.findViewById(R.id.listEmptyText);
      // While the adapter has zero URLs, the ListView hides itself and shows listEmptyText
      // instead.
      overrideList.setEmptyView(listEmptyText);
      ageRangeLabel = (TextView) view.findViewById(R.id.ageRange);

      resetDefaultsButton = (Button) view.findViewById(R.id.buttonResetDefaults);
      resetDefaultsButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View arg0) {
            resetDefaults();
         }
      });

      blockAllButton = (Button) view.findViewById(R.id.buttonBlockAll);
      blockAllButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View arg0) {
            blockAllCategories();

         }
      });

      categoryList = (ListView) view.findViewById(R.id.categoryList);
      // Rows are not selectable or highlighted. Each row is edited only through its own button,
      // which bindView wires up.
      categoryList.setSelector(android.R.color.transparent);
      categoryList.setChoiceMode(ListView.CHOICE_MODE_NONE);
      categoryList.setVisibility(View.VISIBLE);

      selectFromHistoryButton = (Button) view.findViewById(R.id.buttonSelectFromHistory);
      selectFromHistoryButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View arg0) {
            showHistoryDialog();
         }
      });

      addAllowButton = (Button) view.findViewById(R.id.buttonAddAllow);
      addAllowButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            addAllowUrl();
         }
      });

      addBlockButton = (Button) view.findViewById(R.id.buttonAddBlock);
      addBlockButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            addBlockUrl();
         }
      });

      // Read once here and used by both state methods to tell the landscape layout from the
      // portrait one.
      layoutTag = (String) view.getTag();


      locationCheckBox = (CheckBox) view.findViewById(R.id.disableLocationCheckBox);


      /**
       * code to set the configuration of disabling location from
       * the safe browser section of webFilter settings
       */

      locationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

         @Override
         public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
            // Both safe-browser checkboxes write to the separate "safe_browser_prefs_key" file,
            // not "monitor".
            SharedPreferences settings = getActivity().getSharedPreferences("safe_browser_prefs_key", 0);
            SharedPreferences.Editor editor = settings.edit();

            // setChecked with the state the box already has does not fire this listener again, so
            // writing the box back here cannot loop.
            if (arg1 == true) {
               locationCheckBox.setChecked(true);
               editor.putBoolean("safe_browser_prefs_parent_disabled_location", true);
            } else {
               locationCheckBox.setChecked(false);
               editor.putBoolean("safe_browser_prefs_parent_disabled_location", false);
            }
            editor.apply();
            WebFilterPrefs.markSettingsChanged(getActivity());
         }

      });

      downloadsCheckBox = (CheckBox) view.findViewById(R.id.allowDownloadsCheckBox);

      /**
       * code to set the configuration of allowing downloads
       * section of webFilter settings
       */

      downloadsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

         @Override
         public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
            SharedPreferences settings = getActivity().getSharedPreferences("safe_browser_prefs_key", 0);
            SharedPreferences.Editor editor = settings.edit();

            // The one checkbox drives four download keys, and all four always receive the same
            // value as the box.
            if (arg1 == true) {
               downloadsCheckBox.setChecked(true);
               editor.putBoolean("safe_browser_prefs_parent_allow_downloads", true);
               editor.putBoolean("safe_browser_prefs_parent_allow_download_mp3", true);
               editor.putBoolean("safe_browser_prefs_parent_allow_download_pdf", true);
               editor.putBoolean("safe_browser_prefs_parent_allow_download_zip", true);

            } else {
               downloadsCheckBox.setChecked(false);
               editor.putBoolean("safe_browser_prefs_parent_allow_downloads", false);
               editor.putBoolean("safe_browser_prefs_parent_allow_download_mp3", false);
               editor.putBoolean("safe_browser_prefs_parent_allow_download_pdf", false);
               editor.putBoolean("safe_browser_prefs_parent_allow_download_zip", false);

            }
            editor.apply();

            //Indicate that web filter settings have changed.
            WebFilterPrefs.markSettingsChanged(getActivity());
         }

      });
      browserSelectionArea =  (LinearLayout) view.findViewById(R.id.browserSelectionArea);
      browserStatusText = (TextView) view.findViewById(R.id.tvBrowserStatus);

      changeBrowserButton = (Button)  view.findViewById(R.id.btnChange);
      // Opens the browser choice dialog. Its callback persists the choice and updates the status
      // text and checkbox visibility.
      changeBrowserButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            showBrowserSelectDialog();
         }
      });

      return view;

   }

   @Override
   public void onDestroy() {
      super.onDestroy();

      Logger.log("webFilter", "WebFilterActivity.onDestroy(): START");

      if (getResources().getString(R.string.uploadDeviceAttributesToServer)
              .equalsIgnoreCase("1")
              || getResources()
              .getString(R.string.uploadSettingChangesToServer)
              .equalsIgnoreCase("1")) {
         SharedPreferences monPrefs = activity.getSharedPreferences(
                 "monitor", Context.MODE_PRIVATE);
         SharedPreferences.Editor editor = monPrefs.edit();
         String phoneId = monPrefs.getString("phoneId", "");
      }
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
   }

   @Override
   public void onPause() {
      super.onPause();
      Log.d("webFilter", "onPause");
      // The reset button stays hidden until loadCategories sets it visible again on the next
      // resume. The scroll position is saved before the cursor is closed.
      resetDefaultsButton.setVisibility(View.INVISIBLE);
      saveListPosition();
      if (null != categoryCursor) {
         categoryCursor.close();
      }
      // Nulling the store tells an async task that finishes while paused to skip its list reload.
      // onResume then rebuilds the list instead.
      if (null != filterDatabase) {
         filterDatabase.close();
         filterDatabase = null;
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      SharedPreferences featurePrefs = activity.getApplicationContext()
              .getSharedPreferences("monitor", Context.MODE_PRIVATE);
      // Loaded first because showEnabledState, called a few lines down, reads this static field.
      useMmgBrowser = featurePrefs.getBoolean("webFilterUseMMGBrowser", false);
      // On the first visit the choice is recorded as made and mmgBrowserSelected is forced false,
      // so the selection area stays hidden. On later visits it follows the stored browser
      // preference.
      if (WebFilterPrefs.isInitialChoiceMade(getActivity()) ) {
         timber.log.Timber.d("choice was already made");
         if (useMmgBrowser) {
            timber.log.Timber.d("MMG Browser was previously in use, allow it but offer change option");
            mmgBrowserSelected = true;
         } else {
            timber.log.Timber.d("MMG Browser was not in use, restrict to Chrome");
            mmgBrowserSelected = false;
         }
      } else {
         timber.log.Timber.d("choice was not yet made");
         WebFilterPrefs.setInitialChoiceMade(getActivity());
         mmgBrowserSelected = false;
      }

      searchAllowed = featurePrefs.getBoolean("webFilterSearchAllowed", false);
      // Set before showEnabledState so that its setSelection moves the spinner to the stored age
      // without prompting.
      ageSelection = featurePrefs.getInt("webFilterAge", 0);

      if (searchAllowed) {

         showEnabledState(mmgBrowserSelected);
         // When the filter is enabled and the browser preference is on, the switch-to-Chrome
         // dialog is offered on every resume.
         if (useMmgBrowser) {
            showBrowserSwitchDialog();
         }
      } else {
         showDisabledState();
      }

      // Must be a valid index into webFilterAgeRange. Example: a stored 2 shows the label plus the
      // array's third entry.
      ageRangeIndex = featurePrefs.getInt("webFilterAge", 0);
      String[] ageRangeValues = getResources().getStringArray(R.array.webFilterAgeRange);

      ageRangeLabel.setText(getResources().getString(R.string.webfilterAgeRange) + " " + ageRangeValues[ageRangeIndex]);

      SharedPreferences settings = getActivity().getSharedPreferences("safe_browser_prefs_key", 0);
      downloadsCheckBox.setChecked(settings.getBoolean("safe_browser_prefs_parent_allow_downloads", false));
      // Defaults apply when a key is absent: downloads default to unchecked and location disabling
      // to checked.
      locationCheckBox.setChecked(settings.getBoolean("safe_browser_prefs_parent_disabled_location", true));

      updateBrowserStatus(useMmgBrowser);

      // only show the disable geolocation and allow downloads checkboxes if webfilter is in mmg Browser mode
      if(useMmgBrowser){
         downloadsCheckBox.setVisibility(View.VISIBLE);
         locationCheckBox.setVisibility(View.VISIBLE);
         BrowserUtils.enableBrowser(getActivity());
      }else{
         downloadsCheckBox.setVisibility(View.GONE);
         locationCheckBox.setVisibility(View.GONE);
         BrowserUtils.disableBrowser(getActivity());
      }

      if(!searchAllowed){
         downloadsCheckBox.setVisibility(View.GONE);
         locationCheckBox.setVisibility(View.GONE);
      }

      // The store is fetched and opened before loadCategories, which queries it. onPause closes it
      // again.
      filterDatabase = WebFilterCategoryStore.getInstance(activity);
      filterDatabase.openWritable();
      loadCategories();
      loadOverrideUrls();
      // Restores the scroll position saved in onPause, after the new adapter has been set.
      categoryList.setSelectionFromTop(listFirstPosition, listTopOffset);
   }

   @Override
   public void onStart() {
      super.onStart();

   }

   @Override
   public void onStop() {
      super.onStop();
      // MonitorState is reloaded from the stored settings before the upload. An unchanged flag
      // skips both steps.
      if (WebFilterPrefs.isSettingsChanged(activity)) {
         MonitorState.loadBlockedCategories(activity);
         MonitorState.initializeOverrideUrls(getActivity());
         // webFilter settings are changed, lets push the changes
         Logger.log("filterChange", "WebFilterActivity.onStop(): settings changed need to uploaded to server ");
         new WebFilterCommand().uploadLocalConfig(activity);
      } else {
         Logger.log("filterChange", "WebFilterActivity.onStop(): settings NOT changed or No need to upload yet. ");

      }
   }

   private void blockAllCategories() {
      new BlockAllTask().execute();
   }

   private void clearOverrides() {
      // Calls clearUntypedFlags and deleteTypedUrls once with true and once with false, on a
      // short-lived adapter. The reload then finds no rows and hides the clear button.
      MonitorDatabaseAdapter db1 = new MonitorDatabaseAdapter(activity.getApplicationContext());
      db1.open();

      db1.clearUntypedFlags(true);
      db1.deleteTypedUrls(true);
      db1.clearUntypedFlags(false);
      db1.deleteTypedUrls(false);
      db1.close();

      loadOverrideUrls();
      WebFilterPrefs.markSettingsChanged(getActivity());
   }


   private void addAllowUrl() {
      // The field is looked up in the activity's window, not in this fragment's view, so the
      // layout holding typedUrl must be attached to the activity.
      EditText text = (EditText) getActivity().findViewById(R.id.typedUrl);
      String addr = text.getText().toString();
      // Empty input only shows a toast; nothing is written.
      if (addr == null || addr.length() <= 0 || !isValidUrl(addr)) {
         Toast.makeText(activity,
                 getString(R.string.webfilterPleaseEnterValidURL),
                 Toast.LENGTH_SHORT).show();
      } else {
         // An allow entry has enabled set. hasSubCategories true marks a typed entry, so delWebUrl
         // later deletes the row instead of only clearing its flags.
         CategorySelection ur = new CategorySelection();
         ur.setName(addr);
         ur.setEnabled(true);
         ur.setHasSubCategories(true);
         saveUrl(ur);
      }

   }

   private boolean isValidUrl(String url) {
      return true;
   }


   private void addBlockUrl() {
      EditText text = (EditText) getActivity().findViewById(R.id.typedUrl);
      String addr = text.getText().toString();
      if (addr == null || addr.length() <= 0 || !isValidUrl(addr)) {
         Toast.makeText(activity,
                 getString(R.string.webfilterPleaseEnterValidURL),
                 Toast.LENGTH_SHORT).show();
      } else {
         // A block entry has locked set instead of enabled, and is otherwise built like the allow
         // entry above.
         CategorySelection ur = new CategorySelection();
         ur.setName(addr);
         ur.setLocked(true);
         ur.setHasSubCategories(true);
         saveUrl(ur);
      }
   }

   private void showHistoryDialog() {

      // Any fragment already tagged "DIALOG" is removed first, so the history dialog and the
      // category edit dialog never stack. addToBackStack lets Back dismiss it.
      FragmentTransaction ft = getFragmentManager().beginTransaction();
      Fragment prev = getFragmentManager().findFragmentByTag("DIALOG");
      if (prev != null) {
         ft.remove(prev);
      }
      ft.addToBackStack(null);
      WebFilterHistoryFragment dr = new WebFilterHistoryFragment();
      dr.show(ft, "DIALOG");

   }


   private void loadCategories() {
      // The previous cursor is closed before it is replaced, so each reload does not leave the
      // last cursor open.
      if (categoryCursor != null) {
         categoryCursor.close();
      }
      categoryCursor = filterDatabase.queryAllOrderedByCategory();


      if (categoryCursor != null) {
         // The adapter is built with the current ageRangeIndex. An age change shows in the list
         // only after this method runs again.
         VisibleCategoryCursor cc = new VisibleCategoryCursor(categoryCursor);
         categoryAdapter = new CategoryCursorAdapter(activity, cc, false, ageRangeIndex);
         categoryList.setAdapter(categoryAdapter);
         // The reset button becomes visible only when the query returned a cursor.
         resetDefaultsButton.setVisibility(View.VISIBLE);
      }

   }


   private void loadOverrideUrls() {
      // Each call opens its own database adapter, reads and sorts all override rows, installs a
      // new list adapter and closes the database again.
      MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(activity.getApplicationContext());
      db.open();
      List<CategorySelection> urls = db.getAllowedOrBlockedUrls();
      Collections.sort(urls, urlComparator);
      urlAdapter = new UrlListAdapter(getActivity(), urls, true);
      db.close();

      overrideList.setAdapter(urlAdapter);
      // With no overrides the clear button is hidden; it comes back as soon as one row exists.
      if (urls.isEmpty()) {
         clearOverrideButton.setVisibility(View.INVISIBLE);
      } else {
         clearOverrideButton.setVisibility(View.VISIBLE);
      }

   }

   private void resetDefaults() {
      new ResetDefaultsTask().execute();

   }

   private void restoreAgeSelection() {
      SharedPreferences prefs = activity.getApplicationContext()
              .getSharedPreferences("monitor", Context.MODE_PRIVATE);
      // Called when the user answers NO. The stored value must be a valid AgeRange ordinal, or
      // values()[...] throws. When the key exists, it matches ageSelection, so the resulting
      // onItemSelected does not prompt again.
      int ageSelection = prefs.getInt("webFilterAge", AgeRange.UPTOFIVE.ordinal());
      AgeRange ageSelectionEnum = AgeRange.values()[ageSelection];
      ageSpinner.setSelection(ageSelectionEnum.ordinal());
   }

   private void showDisabledState() {
      // The toggle is set from searchAllowed, not forced off, so it always matches the stored
      // flag.
      enableToggle.setChecked(searchAllowed);
      statusText.setTextColor(getResources().getColor(R.color.red));
      statusText.setText(R.string.webfilterDisabled);
      categoryText.setVisibility(View.GONE);
      ageRangeText.setVisibility(View.GONE);

      ageSpinner.setVisibility(View.GONE);

      StringBuilder sb = new StringBuilder();
      sb.append(getActivity().getResources().getString(R.string.webfilterDisabledText1));
      sb.append("\n\n");
      sb.append(getActivity().getResources().getString(R.string.webfilterDisabledText2New));


      // Landscape uses 15dp text and portrait uses 18dp. Both branches show the same two-paragraph
      // message.
      if (layoutTag.equalsIgnoreCase("layout-land")) {
         modeText.setVisibility(View.VISIBLE);
         modeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
         modeText.setText(sb);
      } else {
         modeText.setVisibility(View.VISIBLE);
         modeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
         modeText.setText(sb);
      }


      // categoryArea and overrideArea are found through the activity, so this needs the fragment's
      // view already attached to the activity.
      LinearLayout categoryArea = (LinearLayout) getActivity().findViewById(R.id.categoryArea);
      categoryArea.setVisibility(View.GONE);
      LinearLayout overrideArea = (LinearLayout) getActivity().findViewById(R.id.overrideArea);
      overrideArea.setVisibility(View.GONE);

      downloadsCheckBox.setVisibility(View.GONE);
      locationCheckBox.setVisibility(View.GONE);
      browserSelectionArea.setVisibility(View.GONE);
   }

   private void showBrowserSelectDialog() {
      // Returns early when the fragment is detached, because the preferences are read through
      // getActivity.
      if (getActivity() == null) {
         return;
      }

      SharedPreferences prefs = getActivity().getSharedPreferences("monitor", Context.MODE_PRIVATE);
      boolean useMmg = prefs.getBoolean("webFilterUseMMGBrowser", false);
      // The child fragment manager keeps the dialog tied to this fragment. A dialog with the same
      // tag is removed first, so only one is ever shown.
      FragmentManager manager = getChildFragmentManager();
      FragmentTransaction ft = manager.beginTransaction();
      Fragment prev = manager.findFragmentByTag(KidBrowserDialog.class.getSimpleName());
      if (prev != null) {
         ft.remove(prev);
      }
      ft.addToBackStack(null);

      KidBrowserDialog dialog = KidBrowserDialog.newInstance(useMmg);
      dialog.setListener(new KidBrowserDialog.Listener() {
         @Override
         public void onResult(boolean bUseMmgBrowser) {
            timber.log.Timber.d("showBrowserSelectDialog:: onCompleted use MMG is %s", bUseMmgBrowser);
            useMmgBrowser = bUseMmgBrowser;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("webFilterUseMMGBrowser", bUseMmgBrowser);
            editor.apply();

            if (getActivity() != null) {
               WebFilterPrefs.setInitialChoiceMade(getActivity());
               WebFilterPrefs.markSettingsChanged(getActivity());
               updateBrowserStatus(bUseMmgBrowser);
               if (bUseMmgBrowser) {
                  locationCheckBox.setVisibility(View.VISIBLE);
                  downloadsCheckBox.setVisibility(View.VISIBLE);
                  BrowserUtils.enableBrowser(getActivity());
               } else {
                  locationCheckBox.setVisibility(View.GONE);
                  downloadsCheckBox.setVisibility(View.GONE);
                  BrowserUtils.disableBrowser(getActivity());
               }
            }
         }
      });
      dialog.show(ft, KidBrowserDialog.class.getSimpleName());
   }

   private void showAllBlockedDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(R.string.webfilterAllCategoriesBlockedTitle);
      builder.setMessage(R.string.webfilterAllCategoriesBlockedMessage);
      builder.setCancelable(true);
      builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialog, int which) {

         }
      });
      AlertDialog alertDialog = builder.create();
      alertDialog.show();
   }

   /**
    * Shows a dialog that offers a switch to Chrome. Only a confirmed result changes anything;
    * declining leaves the preference and UI as they were.
    */
   private void showBrowserSwitchDialog() {
      FragmentManager manager = getChildFragmentManager();
      FragmentTransaction ft = manager.beginTransaction();
      Fragment prev = manager.findFragmentByTag(ChangeToChromeDialog.class.getSimpleName());
      if (prev != null) {
         ft.remove(prev);
      }
      ft.addToBackStack(null);

      ChangeToChromeDialog dialog = ChangeToChromeDialog.newInstance();
      dialog.setListener(new ChangeToChromeDialog.Listener() {

         @Override
         public void onResult(boolean confirmedChange) {
            if (confirmedChange) {
               if (null != getActivity()) {
                  SharedPreferences prefs = getActivity().getSharedPreferences("monitor", Context.MODE_PRIVATE);
                  SharedPreferences.Editor editor = prefs.edit();
                  // Confirming clears the browser preference, hides the checkboxes and the
                  // selection area, disables the browser and flags the change for upload in
                  // onStop.
                  editor.putBoolean("webFilterUseMMGBrowser", false);
                  editor.apply();
                  useMmgBrowser = false;

                  WebFilterPrefs.setInitialChoiceMade(getActivity());
                  updateBrowserStatus(false);

                  locationCheckBox.setVisibility(View.GONE);
                  downloadsCheckBox.setVisibility(View.GONE);

                  browserSelectionArea.setVisibility(View.GONE);
                  mmgBrowserSelected = false;
                  BrowserUtils.disableBrowser(getActivity());
                  WebFilterPrefs.markSettingsChanged(getActivity());
               }
            }
         }
      });
      dialog.show(ft, ChangeToChromeDialog.class.getSimpleName());
   }

   private void showResetDefaultsDialog() {
      // Plain notice shown after ResetDefaultsTask completes. Its OK button only closes it.
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(R.string.webfilterDialogDefaultsResetTitle);
      builder.setMessage(R.string.webfilterDialogDefaultsResetMessage);
      builder.setCancelable(true);
      builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialog, int which) {

         }
      });
      AlertDialog alertDialog = builder.create();
      alertDialog.show();
   }



   /*
    * Save the scroll position of the list of categories, so that
    * when we return to this activity we do not lose our place
    */
   private void saveListPosition() {

      listFirstPosition = categoryList.getFirstVisiblePosition();
	        /*
	         * This is the offset of the first visible item, relative to
	         * the top. As the first visible item has probably been
	         * scrolled off screen, it will be a negative number
	         */
      View view = categoryList.getChildAt(0);
      if (null != view) {
         // Zero is used when the list has no visible child, for example while it is empty.
         listTopOffset = view.getTop();
      } else {
         listTopOffset = 0;
      }


   }

   public void refresh() {
      // Saves the scroll position, reruns all of onResume to reread preferences and rebuild both
      // lists, then scrolls back.
      saveListPosition();
      onResume();
      categoryList.setSelectionFromTop(listFirstPosition, listTopOffset);

   }

   @SuppressLint("NewApi")
   private void showEnabledState(boolean mmgBrowserSelected) {

      enableToggle.setChecked(searchAllowed);
      statusText.setTextColor(getResources().getColor(R.color.FontColor));
      statusText.setText(R.string.webfilterEnabled);

      if (layoutTag.equalsIgnoreCase("layout-land")) {
         categoryText.setVisibility(View.GONE);
      } else {
         categoryText.setVisibility(View.VISIBLE);
      }
      ageRangeText.setVisibility(View.VISIBLE);
      ageSpinner.setVisibility(View.VISIBLE);


      // Moves the spinner to the stored age. Because the position equals ageSelection, the
      // listener does not ask for confirmation.
      ageSpinner.setSelection(ageSelection);
      modeText.setVisibility(View.GONE);

      LinearLayout categoryArea = (LinearLayout) getActivity().findViewById(R.id.categoryArea);
      categoryArea.setVisibility(View.VISIBLE);
      LinearLayout overrideArea = (LinearLayout) getActivity().findViewById(R.id.overrideArea);
      overrideArea.setVisibility(View.VISIBLE);

      if (useMmgBrowser) {
         downloadsCheckBox.setVisibility(View.VISIBLE);
         locationCheckBox.setVisibility(View.VISIBLE);
      } else {
         // INVISIBLE keeps the checkboxes' space in the layout, unlike the GONE used by the other
         // visibility paths.
         downloadsCheckBox.setVisibility(View.INVISIBLE);
         locationCheckBox.setVisibility(View.INVISIBLE);
      }
      if (mmgBrowserSelected) {
         browserSelectionArea.setVisibility(View.VISIBLE);
      } else {
         browserSelectionArea.setVisibility(View.GONE);
      }

   }

   private void updateBrowserStatus(boolean mmgBrowserSelected) {
      // Formats R.string.browser with the name of the chosen browser, picked by the flag.
      String browserName =
              getResources().getString(R.string.browser,
                      mmgBrowserSelected ?
                              getResources().getString(R.string.select_kid_brower_teldelin_browser) : getResources().getString(R.string.select_kid_brower_chrome_or_default));
      browserStatusText.setText(browserName);
   }

   @SuppressLint("NewApi")
   private void confirmAgeChange(final int age) {

      AlertDialog ad = new AlertDialog.Builder(activity).create();
      ad.setTitle("Confirmation");
      ad.setMessage("Are you sure?");
      ad.setCancelable(true);
      ad.setButton(AlertDialog.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialog, int which) {
            // saveIntPref uses commit, which writes to disk before returning, ahead of the
            // onResume call below.
            saveIntPref("monitor", "webFilterAge", age);
            ageSelection = age;
            WebFilterPrefs.markSettingsChanged(getActivity());
            MonitorState.loadBlockedCategories(activity);
            // onResume fetches WebFilterCategoryStore again and calls openWritable, so the current handle is
            // closed first. onResume then rereads webFilterAge and rebuilds both lists with the
            // new ageRangeIndex.
            filterDatabase.close();
            onResume();
         }
      });
      ad.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialog, int which) {
            restoreAgeSelection();
         }
      });
      ad.show();

   }

   private void saveIntPref(String featureName, String prefName, int prefValue) {
      SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(featureName, Context.MODE_PRIVATE);

      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt(prefName, prefValue);
      editor.commit();
   }

   /**
    * The tag holds the CategorySelection that UrlListAdapter bound to this row's delete button.
    */
   public void delWebUrl(View view) {

      CategorySelection cse = (CategorySelection) view.getTag();

      MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(activity.getApplicationContext());
      db.open();
      if (cse.getName() != null && cse.getName().length() > 0) {
         // Typed entries, and rows with an empty name, are deleted outright. Any other row keeps
         // its record but has both enabled and locked cleared and overwritten, so it is neither
         // allowed nor blocked.
         if (cse.hasSubCategories()) {
            db.deleteUrl(cse);
         } else {

            if (cse.isEnabled()) {
               cse.setEnabled(false);
            }
            if (cse.isLocked()) {
               cse.setLocked(false);
            }
            db.overwriteUrl(cse);
         }
      } else {
         db.deleteUrl(cse);

      }
      db.close();


      loadOverrideUrls();
      WebFilterPrefs.markSettingsChanged(getActivity());
   }


   private void saveUrl(CategorySelection ur) {
      EditText text = (EditText) getActivity().findViewById(R.id.typedUrl);
      // The URL is reread from the same field the caller used, so it matches the name already set
      // on ur.
      String hurl = text.getText().toString();
      MonitorDatabaseAdapter db = new MonitorDatabaseAdapter(activity.getApplicationContext());

      db.open();
      String message;
      // ur has exactly one of enabled and locked set, so the two lookups always cover both true
      // and false. Example: an allow entry checks true then false, and a block entry checks false
      // then true. A URL already in either list counts as a duplicate.
      if (db.hasUrlStatus(hurl, ur.isEnabled()) || db.hasUrlStatus(hurl, ur.isLocked())) {
         Toast.makeText(activity, hurl + " already exists ", Toast.LENGTH_SHORT).show();
         text.setText("");
      } else {
         db.insertUrl(ur);

         // The field is cleared on both paths, and the toast names the URL as allowed or blocked,
         // depending on the enabled flag.
         text.setText("");

         if (ur.isEnabled()) {
            message = String.format(getString(R.string.webfilterSavedURLAllow), hurl);

         } else {
            message = String.format(getString(R.string.webfilterSavedURLBlock), hurl);

         }
         Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();

         loadOverrideUrls();
      }
      db.close();

      // Hides the soft keyboard that was open for the URL field.
      InputMethodManager inputMM = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      inputMM.hideSoftInputFromWindow(text.getWindowToken(), 0);

      WebFilterPrefs.markSettingsChanged(getActivity());
      // MonitorState is reloaded right away, so a new override takes effect before onStop runs.
      MonitorState.loadBlockedCategories(getActivity());
      MonitorState.initializeOverrideUrls(getActivity());

   }

   /**
    * Sets the USER flag for the current age column to true on every category, then writes all rows
    * back in one updateAllUserSettings call. The non-cancelable progress dialog blocks the screen
    * while the task runs.
    */
   private class BlockAllTask extends AsyncTask<Void, Void, Void> {
      ProgressDialog progressDialog;
      private WebFilterCategoryStore store;

      @Override
      protected void onPreExecute() {
         // The store is captured on the main thread before the work starts, so doInBackground uses
         // this reference and never reads the field that onPause sets to null.
         store = filterDatabase;
         progressDialog = new ProgressDialog(activity);
         progressDialog.setMessage("Please Wait...");
         progressDialog.setCanceledOnTouchOutside(false);
         progressDialog.setCancelable(false);
         progressDialog.show();
      }

      @Override
      protected Void doInBackground(Void... arg0) {
         List<WebCategory> wcdList = store.getAll();
         for (WebCategory wcd : wcdList) {
            // The age index picks the column: 0 sets User5, 1 User10, 2 User14, 3 User17 and 4
            // User18.
            switch (ageRangeIndex) {
               case 0:
                  wcd.setUser5(true);
                  break;
               case 1:
                  wcd.setUser10(true);
                  break;
               case 2:
                  wcd.setUser14(true);
                  break;
               case 3:
                  wcd.setUser17(true);
                  break;
               case 4:
                  wcd.setUser18(true);
                  break;
               default:
                  // There was an error
                  Toast.makeText(activity,
                          getResources().getString(R.string.errorPleaseTryAgainContactDev),
                          Toast.LENGTH_SHORT).show();
                  break;
            }
         }
         store.updateAllUserSettings(wcdList);

         return null;
      }

      @Override
      protected void onPostExecute(Void unused) {
         // Dismissed only if still showing, then dropped.
         if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
         }
         // onPostExecute runs on the main thread. A new cursor is loaded so the list shows the
         // rewritten flags; while paused the store is cleared, and onResume reloads the list instead.
         if (filterDatabase != null) {
            loadCategories();
         }
         showAllBlockedDialog();
         WebFilterPrefs.markSettingsChanged(getActivity());
      }

   }

   /**
    * Resets the current age column to its stored defaults. Each category's USER flag becomes true
    * exactly when the matching default column equals "BLOCK", ignoring case.
    */
   private class ResetDefaultsTask extends AsyncTask<Void, Void, Void> {
      private WebFilterCategoryStore store;

      @Override
      protected void onPreExecute() {
         store = filterDatabase;
      }

      @Override
      protected Void doInBackground(Void... arg0) {
         List<WebCategory> wcdList = store.getAll();
         for (WebCategory wcd : wcdList) {
            // Example: with ageRangeIndex 2, a row whose getAge14 returns "block" gets User14
            // true, and any other value gives false. The default columns must be non-null for
            // equalsIgnoreCase to be called.
            switch (ageRangeIndex) {
               case 0:
                  wcd.setUser5(
                          wcd.getAge5().equalsIgnoreCase(
                                  "BLOCK"));
                  break;
               case 1:
                  wcd.setUser10(
                          wcd.getAge10().equalsIgnoreCase(
                                  "BLOCK"));
                  break;
               case 2:
                  wcd.setUser14(
                          wcd.getAge14().equalsIgnoreCase(
                                  "BLOCK"));
                  break;
               case 3:
                  wcd.setUser17(
                          wcd.getAge17().equalsIgnoreCase(
                                  "BLOCK"));
                  break;
               case 4:
                  wcd.setUser18(
                          wcd.getAge18().equalsIgnoreCase(
                                  "BLOCK"));
                  break;
               default:
                  // There was an error
                  Toast.makeText(activity,
                          getResources().getString(R.string.errorPleaseTryAgainContactDev),
                          Toast.LENGTH_SHORT).show();
                  break;
            }
         }
         store.updateAllUserSettings(wcdList);
         return null;
      }

      @Override
      protected void onPostExecute(Void unused) {
         // Reloads the list from the rewritten rows, then flags the change for the upload in
         // onStop. While paused the store is cleared, and onResume reloads the list instead.
         if (filterDatabase != null) {
            loadCategories();
         }
         showResetDefaultsDialog();
         WebFilterPrefs.markSettingsChanged(getActivity());

      }
   }

   /**
    * Renders the sorted override list. Each call to getView inflates a fresh row rather than
    * reusing convertView.
    */
   private class UrlListAdapter extends BaseAdapter {

      private Activity activity;
      private List<CategorySelection> urls;
      private View v;


      @SuppressLint("InlinedApi")
      public UrlListAdapter(Activity act,
                            List<CategorySelection> wcl, boolean isNew) {
         activity = act;
         urls = wcl;
      }

      public int getCount() {
         return urls.size();
      }

      public Object getItem(int position) {
         return urls.get(position);
      }

      public long getItemId(int position) {
         return position;
      }

      public View getView(final int position, View convertView, ViewGroup parent) {

         final CategorySelection cs = urls.get(position);


         LayoutInflater inflater = (LayoutInflater) activity
                 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         v = inflater.inflate(R.layout.webfilter_urls_selected, null);


         TextView appNameTextView = (TextView) v
                 .findViewById(R.id.appName);

         appNameTextView.setText(cs.getName());

         ImageView categoryBlock = (ImageView) v
                 .findViewById(R.id.categoryBlock);
         // Enabled rows show the green tick and locked rows show the blocked icon. A row with
         // neither keeps whatever image the layout defines.
         if (cs.isEnabled()) {
            categoryBlock.setImageResource(R.drawable.tick_green);
         } else if (cs.isLocked()) {
            categoryBlock.setImageResource(R.drawable.blocked);
         }
         ImageButton delUrl = (ImageButton)
                 v.findViewById(R.id.delUrl);
         // The entry rides on the delete button's tag, so delWebUrl receives the exact object
         // shown in this row.
         delUrl.setTag(cs);

         delUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               delWebUrl(v);
            }
         });


         return v;
      }
   }
   /**
    * Binds category rows from the VisibleCategoryCursor built in loadCategories. The ageRange
    * fixed at construction picks which USER_ column sets the row's icon.
    */
   private class CategoryCursorAdapter extends CursorAdapter {

      private final LayoutInflater inflater;
      private Cursor cursor;
      private int ageRange;
      private String language;
      String[] categoryNames;

      public CategoryCursorAdapter(Context context, Cursor c, boolean autoRequery, int inAgeRange) {
         super(context, c, autoRequery);

         inflater = LayoutInflater.from(context);
         // Holds the same cursor object passed to super. CursorAdapter moves that cursor to the
         // row's position before calling bindView, so reads through this.cursor hit the current
         // row.
         cursor = c;
         ageRange = inAgeRange;
	        	/* get language of the system */
         language = context.getResources().getConfiguration().locale.getLanguage();

         // Localized names are loaded only for a French locale, and bindView reads them only in
         // that case.
         if ((language != null) && (language.equalsIgnoreCase("FR"))) {
            /* this is to change the string names for language */

            categoryNames = context.getResources().getStringArray(R.array.webfilterCategoryNameList);
         }
      }

      @Override
      public void bindView(View v, Context context, Cursor cursor) {
         TextView categoryName = (TextView) v.findViewById(R.id.categoryName);
         categoryName.setText(this.cursor.getString(
                 this.cursor.getColumnIndex("CATEGORY")));

	        	/* langauge is french, so set it to french categories */
         language = context.getResources().getConfiguration().locale.getLanguage();
         if ((language != null) && (language.equalsIgnoreCase("FR"))) {

            int cid = this.cursor.getInt(this.cursor.getColumnIndex("_id"));
            Logger.log("category", " The categoryId is " + cid);
            // Ids 1 to 152 take entry cid - 1 from the localized array; for example, id 1 uses
            // entry 0. Higher ids keep the database name, and ids must be at least 1.
            if (cid < 153) {
               categoryName.setText(categoryNames[cid - 1]);
            }
         }

         ImageView categoryBlock = (ImageView) v
                 .findViewById(R.id.categoryBlock);

         // Each row starts with the tick and switches to the blocked icon when the selected USER_
         // column holds 1. Any other age index leaves the tick.
         categoryBlock.setImageResource(R.drawable.tick_green);
         switch (ageRange) {
            case 0:
               if (this.cursor.getInt(this.cursor.getColumnIndex("USER_5")) == 1)
                  categoryBlock.setImageResource(R.drawable.blocked);
               break;
            case 1:
               if (this.cursor.getInt(this.cursor.getColumnIndex("USER_10")) == 1)
                  categoryBlock.setImageResource(R.drawable.blocked);
               break;
            case 2:
               if (this.cursor.getInt(this.cursor.getColumnIndex("USER_14")) == 1)
                  categoryBlock.setImageResource(R.drawable.blocked);
               break;
            case 3:
               if (this.cursor.getInt(this.cursor.getColumnIndex("USER_17")) == 1)
                  categoryBlock.setImageResource(R.drawable.blocked);
               break;
            case 4:
               if (this.cursor.getInt(this.cursor.getColumnIndex("USER_18")) == 1)
                  categoryBlock.setImageResource(R.drawable.blocked);
               break;
            default:
               break;
         }

         final Button categoryInfo = (Button) v.findViewById(R.id.categoryEdit);
         // The edit button carries the category _id. showCategoryEditDialog passes it on together
         // with the adapter's age range.
         categoryInfo.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
         categoryInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               showCategoryEditDialog((Integer) v.getTag());
            }
         });
      }

      @Override
      public View newView(Context arg0, Cursor cursor, ViewGroup parent) {
         // newView only inflates the row layout; bindView fills in the name, the icon and the edit
         // button.
         return inflater.inflate(R.layout.webfiler_category_row_edit,
                 parent, false);
      }

      private void showCategoryEditDialog(Integer categoryId) {
         // Create a new instance of CategoryEditDialogFragment
         Bundle bundle = new Bundle();
         bundle.putBoolean("hasSubCategories", false);
         bundle.putInt("categoryID", categoryId);
         bundle.putInt("ageRange", ageRange);
         // Shares the "DIALOG" tag with the history dialog, so opening either one removes the
         // other first.
         FragmentTransaction ft = getFragmentManager().beginTransaction();
         Fragment prev = getFragmentManager().findFragmentByTag("DIALOG");
         if (prev != null) {
            ft.remove(prev);
         }
         ft.addToBackStack(null);
         CategoryEditDialogFragment dr = new CategoryEditDialogFragment();
         dr.setArguments(bundle);
         dr.show(ft, "DIALOG");
      }
   }
}
