/*
 * Lets the user pick point-of-interest categories read from an XML asset and returns them to the
 * caller. The first onCreate in a process parses each source element's category children into
 * CategoryItem objects, sorts them by name and keeps them in a static list. Because the list is
 * static, the items and their selection marks last for the life of the process. Row taps toggle an
 * item's isSelected flag and keep mIsSelected in step, and onPrepareOptionsMenu uses that flag to
 * show the clean action. The OK action turns the selected items into two parallel lists of file
 * keys and types in the result intent.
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
import android.widget.TextView;
import android.widget.Toast;

import com.lorlenor.trackwork.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PoiActivity extends AppCompatActivity {

    private ListView mListView;

    /**
     * Static, so the asset is parsed only once per process and later instances reuse both the
     * items and their isSelected flags. The adapter and the click listener work on these same
     * objects.
     */
    private static List<CategoryItem> mCategories;
    /**
     * True while at least one category is selected; onPrepareOptionsMenu reads it to show or hide
     * the clean action.
     */
    private boolean mIsSelected;

    private class PoiAdapter extends ArrayAdapter<CategoryItem> {

        public PoiAdapter(Context context) {
            super(context, 0, mCategories);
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
            // The check state comes from the item, not the view, because a recycled row would
            // otherwise keep another item's mark.
            checkBox.setChecked(category.isSelected);

            ImageView image = (ImageView) view.findViewById(R.id.imageView);
            image.setVisibility(View.GONE);

            TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setText(category.catname);
            return view;
        }
    }

    private static class CategoryItem implements Comparable<CategoryItem> {
        /**
         * Value of the enclosing source element's name attribute; the OK action joins it with
         * catid to form each returned file key.
         */
        public String sourceName;
        public boolean isSelected;
        /**
         * Each holds the text of the first matching descendant of the category element, or stays
         * null when no such element exists.
         */
        public String catid, catname, cattype;

        @Override
        public int compareTo(CategoryItem another) {
            // Orders by catname with case-sensitive String.compareTo, so for example "Zoo" sorts
            // before "bar".
            return catname.compareTo(another.catname);
        }
    }

    /**
     * Recomputes mIsSelected by scanning the items and stopping at the first selected one. It then
     * asks for the menu to be rebuilt so the clean action follows the new state. Used when the
     * selection may have become empty.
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

        setContentView(R.layout.activity_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.ic_launcher);
        getSupportActionBar().setTitle(R.string.label_poi);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        TextView hintTextView = (TextView) findViewById(R.id.hintTextView);
        hintTextView.setText(R.string.hint_poi_offline);

        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CategoryItem category = (CategoryItem) view.getTag();
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                // Toggles the row's box and copies the new state to the item. Selecting one item
                // is enough to set mIsSelected directly, but unselecting needs a full rescan
                // because other items may still be selected.
                checkBox.setChecked(!checkBox.isChecked());
                category.isSelected = checkBox.isChecked();
                if (category.isSelected) {
                    mIsSelected = true;
                    supportInvalidateOptionsMenu();
                } else
                    enableCleanButt();
            }
        });

        // Only the first instance in a process builds the list. Later instances go straight to the
        // adapter and keep the existing selections.
        if (mCategories == null) {
            mCategories = new ArrayList<PoiActivity.CategoryItem>();
            String poiDef = getResources().getString(R.string.def_poi);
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
                    // For each source, every category descendant becomes one item. catid, catname
                    // and cattype each come from the first child element with that name.
                    for (int iSources = 0; iSources < sources.getLength(); iSources++) {
                        String sourceName = sources.item(iSources).getAttributes().getNamedItem("name")
                                .getTextContent();
                        NodeList categories = ((Element) sources.item(iSources)).getElementsByTagName("category");
                        for (int iCat = 0; iCat < categories.getLength(); iCat++) {
                            CategoryItem category = new CategoryItem();
                            category.sourceName = sourceName;
                            Element categoryElement = (Element) categories.item(iCat);
                            NodeList nodes = categoryElement.getElementsByTagName("catid");
                            if (nodes.getLength() > 0)
                                category.catid = nodes.item(0).getTextContent();
                            nodes = categoryElement.getElementsByTagName("catname");
                            if (nodes.getLength() > 0)
                                category.catname = nodes.item(0).getTextContent();
                            nodes = categoryElement.getElementsByTagName("cattype");
                            if (nodes.getLength() > 0)
                                category.cattype = nodes.item(0).getTextContent();
                            mCategories.add(category);
                        }
                    }
                } catch (IOException | SAXException | ParserConfigurationException e) {
                    Log.e("PoiActivity", getResources().getString(R.string.message_poi_def_error), e);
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

            // Sorted once by catname, so item positions stay fixed for the adapter and for the
            // clean action's loop.
            Collections.sort(mCategories);
        }

        mListView.setAdapter(new PoiAdapter(this));

        // Sets the clean action's visibility from any selections an earlier instance left in the
        // static list.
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
        // The clean action is hidden when nothing is selected, so it only appears when there is
        // something to clear.
        itemClean.setVisible(mIsSelected);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            TextView hintTextView = (TextView) findViewById(R.id.hintTextView);
            hintTextView.setVisibility(hintTextView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        } else if (item.getItemId() == R.id.action_ok) {
            List<String> gpxList = new ArrayList<String>();
            List<String> poiTypeList = new ArrayList<String>();
            // Builds both lists in the same order, one entry per selected item. For example,
            // source "a" with catid "7" gives the key "a_7", and that item's cattype goes at the
            // same index in the types list.
            for (CategoryItem category : mCategories) {
                if (category.isSelected) {
                    gpxList.add(category.sourceName + "_" + category.catid);
                    poiTypeList.add(category.cattype);
                }
            }
            // The extras go on the launching intent, and that same intent is returned as the
            // result.
            getIntent().putStringArrayListExtra("EXTRA_GPX_FILES", (ArrayList<String>) gpxList);
            getIntent().putStringArrayListExtra("EXTRA_POI_TYPES", (ArrayList<String>) poiTypeList);
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        } else if (item.getItemId() == R.id.action_clean) {
            // Clears every item's flag by list position. getView reads isSelected, so rows bound
            // later also show the cleared state.
            for (int i = 0; i < mListView.getAdapter().getCount(); i++) {
                View view = mListView.getChildAt(i);
                if (view != null) {
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                    checkBox.setChecked(false);
                }
                mCategories.get(i).isSelected = false;
            }
            // Nothing is selected now, so the flag is set directly without the rescan in
            // enableCleanButt.
            mIsSelected = false;
            supportInvalidateOptionsMenu();
        } else if (item.getItemId() == android.R.id.home) {
            // Up returns no result, but the selections stay in the static list for the next visit.
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
