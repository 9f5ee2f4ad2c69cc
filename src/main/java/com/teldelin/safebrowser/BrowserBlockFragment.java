package com.teldelin.safebrowser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldelin.activity.feature.webfilter.WebFilterCategoryStore;
import com.teldelin.tabletsecurity.R;

/**
 * Block page for a filtered URL. It reads "categoryResponse", "categories" and "originalURL" from
 * the arguments, or shows a message passed to setMessage instead.
 */
public class BrowserBlockFragment extends Fragment {

	private BrowserController browser;
	private TextView categoryTitle;
	private TextView categoryText;
	private String originalUrl;
	private boolean categoryResponse;
	private String message;
	private String[] categories;
	private String[] messageCategories;
	private boolean messageCategoryResponse;
	private boolean hasMessage = false;

	/**
	 * Display text in the middle of the frame. Format it with the given
	 * categories if 'categoryResponse' is true.
	 * 
	 * @param text
	 *            The value of 'text' to be displayed.
	 * @param textCategories
	 *            A valid array of categories for 'text'
	 * @param categoryResponse
	 *            If true, the category names are shown before the text.
	 */
	private void displayText(String text, String[] textCategories,
			boolean categoryResponse) {
		if (categoryResponse) {
			// Build the complete category string.
			StringBuilder sb = new StringBuilder();
			// An empty array adds no blank lines, so only the text is shown. For two IDs the
			// result is "NameA NameB \n\ntext": each name has a trailing space, then two newlines
			// come before the text.
			int categoriesSize = textCategories.length;
			for (String category : textCategories) {
				// Append each category string.
				sb.append(lookupCategoryName(category) + " ");
			}
			if (categoriesSize != 0)
				// Only add the new line char if the array is not empty.
				sb.append("\n\n");
			// Attach the text to the category string.
			sb.append(text);
			categoryTitle.setVisibility(View.VISIBLE);
			categoryText.setText(sb.toString());
		} else {

			// No category response: hide the category title, show the text only.
			categoryTitle.setVisibility(View.INVISIBLE);
			categoryText.setText(text);
		}
	}

	/**
	 * Manually set the reference to the BrowserController class that
	 * instantiated this fragment.
	 * 
	 * @param c
	 *            A reference to the instantiating class.
	 * @param debug
	 *            Not used.
	 */
	public void setBrowser(BrowserController c, Boolean debug) {
		browser = c;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.safe_browser_block_fragment,
				container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The browser is unset when the system recreates the fragment instead of the controller
		// creating it, so it is taken from the hosting SafeBrowserActivity.
		if (browser == null) {
			FragmentActivity activity = this.getActivity();
			if ((activity != null) && (activity instanceof SafeBrowserActivity)) {
				browser = ((SafeBrowserActivity) activity).getTabManager();
			}
		}
		browser.disableActionButton();
		browser.setUrlEntryText(browser.getActivity().getResources()
				.getString(R.string.browser_block_page_title), true);
		// A message from setMessage wins over the arguments. onStop clears the flag, so the
		// message is shown for one start only.
		if (hasMessage) { // Show message instead of category feedback.
			displayText(message, messageCategories, messageCategoryResponse);
		} else { // Display category feedback.
			displayText(originalUrl, categories, categoryResponse);
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		hasMessage = false;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		categoryTitle = (TextView) view
				.findViewById(R.id.browser_block_category_title);
		categoryText = (TextView) view
				.findViewById(R.id.browser_block_category_text);
		// The arguments must be set before the view is created. A missing flag defaults to false.
		categoryResponse = getArguments().getBoolean("categoryResponse", false);
		categories = getArguments().getStringArray("categories");
		originalUrl = getArguments().getString("originalURL");
	}

	public void setMessage(String message, String[] messageCategories,
			boolean messageCategoryResponse) {
		// Call this before onStart for the message to be shown on that start.
		hasMessage = true;
		this.message = message;
		this.messageCategories = messageCategories;
		this.messageCategoryResponse = messageCategoryResponse;
	}

	/**
	 * Lookup and retrieve the category name for a given category ID.
	 * 
	 * @param category
	 *            The category ID.
	 * @return A string containing the category name.
	 */
	private String lookupCategoryName(String category) {
		// Newlines are stripped before parsing. A non-numeric ID throws NumberFormatException.
		int categoryId = Integer.valueOf(category.replace("\n", ""));
		String result;
		WebFilterCategoryStore categoryDao = WebFilterCategoryStore
				.getInstance(browser.getActivity());
		// The DAO is opened and closed once for each category looked up.
		categoryDao.openWritable();
		result = categoryDao.getById(categoryId).getCategory();
		categoryDao.close();
		return result;
	}
}
