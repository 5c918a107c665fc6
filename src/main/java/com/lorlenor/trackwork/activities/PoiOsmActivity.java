/*
 * Shows point-of-interest category names from an XML asset as a checkable list with a first-letter
 * section index, and returns the chosen names to the caller. The first onCreate in a process reads
 * the text of every catname element under each source element, sorts the items and keeps them in a
 * static list. Because the list is static, the items and their selection marks last for the life
 * of the process. Taps toggle an item and keep mIsSelected in step for the menu's clean action,
 * and OK puts the names of the selected items into the result intent.
 */
package com.lorlenor.trackwork.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.utils.TrackUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PoiOsmActivity extends AppCompatActivity {

    private ListView mListView;

    /**
     * Static list shared by all instances and by the adapter. It is built once per process, so
     * selections carry over between visits.
     */
    private static List<CategoryItem> mCategories;
    private boolean mIsSelected;

    private class PoiAdapter extends ArrayAdapter<CategoryItem> implements SectionIndexer {

        /**
         * Maps each upper-cased first letter to the position of the first item whose name starts
         * with that letter.
         */
        private HashMap<String, Integer> mAlphaIndexer = new HashMap<String, Integer>();
        private String[] mSections;

        public PoiAdapter(Context context) {
            super(context, 0, mCategories);
            // Walks backwards, so each later put for the same letter overwrites the entry with a
            // smaller position. For example, names "Bank", "Bar" and "Cafe" at positions 0, 1 and
            // 2 give B to 0 and C to 2.
            for (int i = mCategories.size() - 1; i >= 0; i--) {
                CategoryItem category = mCategories.get(i);
                String curr = category.catname.substring(0, 1).toUpperCase();
                mAlphaIndexer.put(curr, Integer.valueOf(i));
            }

            // The section titles are the distinct letters in sorted order; getSections hands this
            // array to the list.
            List<String> sectionList = new ArrayList<String>(mAlphaIndexer.keySet());
            Collections.sort(sectionList);
            mSections = new String[sectionList.size()];
            sectionList.toArray(mSections);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            CategoryItem category = getItem(position);
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_list, parent, false);
            }
            // The tag carries the row's item, so the click listener updates the object for the row
            // actually tapped, even when the view is recycled.
            view.setTag(category);

            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            checkBox.setVisibility(View.VISIBLE);
            // The check state is taken from the item because a recycled view may still show
            // another item's mark.
            checkBox.setChecked(category.isSelected);

            ImageView image = (ImageView) view.findViewById(R.id.imageView);
            image.setVisibility(View.GONE);

            TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setText(category.catname);
            return view;
        }

        @Override
        public Object[] getSections() {
            return mSections;
        }

        @Override
        public int getPositionForSection(int section) {
            // Looks up the section's letter and returns the first position recorded for it.
            // section must be a valid index into mSections.
            return mAlphaIndexer.get(mSections[section]).intValue();
        }

        @Override
        public int getSectionForPosition(int position) {
            return 1;
        }

    }

    private static class CategoryItem implements Comparable<CategoryItem> {
        /**
         * Value of the enclosing source element's name attribute.
         */
        public String sourceName;
        public boolean isSelected;
        /**
         * Text of one catname element. It is both the row label and the value returned when the
         * item is selected.
         */
        public String catname;

        @Override
        public int compareTo(CategoryItem another) {
            // Case-sensitive ordering by catname. The letter index in the adapter is built from
            // this same sorted order.
            return catname.compareTo(another.catname);
        }
    }

    /**
     * Scans the items and stops at the first selected one to recompute mIsSelected. It then
     * rebuilds the menu so the clean action's visibility matches.
     */
    private void enableCleanButt() {
        for (CategoryItem category : mCategories) {
            if (category.isSelected) {
                mIsSelected = true;
                supportInvalidateOptionsMenu();
                return;
            }
        }
        mIsSelected = false;
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a warning: the list is still built from the bundled asset.
        if (!TrackUtils.isOnline())
            Toast.makeText(this, R.string.message_offline, Toast.LENGTH_LONG).show();

        setContentView(R.layout.activity_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.ic_launcher);
        getSupportActionBar().setTitle(R.string.label_poi);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        TextView hintTextView = (TextView) findViewById(R.id.hintTextView);
        hintTextView.setText(R.string.hint_poi_online);

        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CategoryItem category = (CategoryItem) view.getTag();
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                // Toggles the box and copies the new state to the item. A new selection sets
                // mIsSelected at once, but an unselect rescans because other items may still be
                // checked.
                checkBox.setChecked(!checkBox.isChecked());
                category.isSelected = checkBox.isChecked();
                if (category.isSelected) {
                    mIsSelected = true;
                    supportInvalidateOptionsMenu();
                } else
                    enableCleanButt();
            }
        });

        // Only the first instance in a process parses the asset. Later instances reuse the items
        // together with their selections.
        if (mCategories == null) {
            mCategories = new ArrayList<PoiOsmActivity.CategoryItem>();
            String poiDef = getResources().getString(R.string.def_poi_osm);
            // An empty asset name leaves the list empty without opening anything.
            if (!poiDef.isEmpty()) {
                InputStream poiDefInput = null;
                try {
                    poiDefInput = getAssets().open(poiDef);
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = factory.newDocumentBuilder();
                    Document doc = db.parse(poiDefInput);
                    Element docElement = doc.getDocumentElement();

                    NodeList sources = docElement.getElementsByTagName("source");
                    for (int iSources = 0; iSources < sources.getLength(); iSources++) {
                        String sourceName = sources.item(iSources).getAttributes().getNamedItem("name")
                                .getTextContent();
                        // Every catname descendant of a source becomes its own item, so a name
                        // that appears under two sources gives two items.
                        NodeList categories = ((Element) sources.item(iSources)).getElementsByTagName("catname");
                        for (int iCat = 0; iCat < categories.getLength(); iCat++) {
                            CategoryItem category = new CategoryItem();
                            category.sourceName = sourceName;
                            category.catname = categories.item(iCat).getTextContent();
                            mCategories.add(category);
                        }
                    }
                } catch (IOException | SAXException | ParserConfigurationException e) {
                    Log.e("PoiOsmActivity", getResources().getString(R.string.message_poi_def_error), e);
                    Toast.makeText(this, getResources().getString(R.string.message_poi_def_error), Toast.LENGTH_LONG)
                            .show();
                } finally {
                    if (poiDefInput != null) {
                        try {
                            poiDefInput.close();
                        } catch (IOException e1) {
                        }
                    }
                }
            }

            // Sorting here fixes the order that the adapter's letter index and the clean loop's
            // positions depend on.
            Collections.sort(mCategories);
        }

        // The adapter builds its letter index from the list when it is constructed, so the list
        // must be complete and sorted before this line.
        mListView.setAdapter(new PoiAdapter(this));

        // Sets the clean action's visibility from selections an earlier instance may have left.
        enableCleanButt();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_common, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemClean = menu.findItem(R.id.action_clean);
        // The clean action is shown only while at least one item is selected.
        itemClean.setVisible(mIsSelected);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            TextView hintTextView = (TextView) findViewById(R.id.hintTextView);
            hintTextView.setVisibility(hintTextView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        } else if (item.getItemId() == R.id.action_ok) {
            List<String> poiTypeList = new ArrayList<String>();
            // Collects the catname of each selected item in list order. With nothing selected, an
            // empty list is still returned with RESULT_OK.
            for (CategoryItem category : mCategories) {
                if (category.isSelected)
                    poiTypeList.add(category.catname);
            }
            // The names are added to the launching intent, which is then returned as the result.
            getIntent().putStringArrayListExtra("EXTRA_POI_TYPES", (ArrayList<String>) poiTypeList);
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        } else if (item.getItemId() == R.id.action_clean) {
            // Resets every item's flag by list position. getView reads isSelected, so rows bound
            // later show the cleared state.
            for (int i = 0; i < mListView.getAdapter().getCount(); i++) {
                View view = mListView.getChildAt(i);
                if (view != null) {
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                    checkBox.setChecked(false);
                }
                mCategories.get(i).isSelected = false;
            }
            // Nothing is selected now, so the flag is set directly instead of rescanning.
            mIsSelected = false;
            supportInvalidateOptionsMenu();
        } else if (item.getItemId() == android.R.id.home) {
            // Up returns no result, but the selections remain in the static list for the next
            // visit.
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
