/*
 * Shows the FAQ screen's two lists, knowledge questions grouped by topic and medications with
 * pictures, and opens a bundled HTML page when an entry is tapped. r() sets up the process-wide
 * b2.d_2 instance once and builds this fragment's display options. s() inflates the layout and
 * wires the listeners. A() builds both adapters for the current locale, empties the loader's
 * stored bitmaps, deletes the files in its directory and attaches searchWatcher. B() dismisses the
 * dialogs, stops the loader's executors and detaches searchWatcher. The adapters hold visibility
 * flags that searchWatcher rewrites on each change and that getView and getChildView read.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.widget.edittext.AEditText;

import app.imageio.ImageSize;
import app.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;

import util.ValueFormatter;

/**
 * Fragment for the FAQ screen. It shows knowledge questions in an expandable list and medicines in
 * a flat list with images, and filters both from the search field. r() must run before A(),
 * because A() throws IllegalStateException when the shared b2.d_2 has no configuration.
 */
public final class FaqContentFragment extends FaqFragment {
    /**
     * Replaced by every A() call. childClickListener and searchWatcher always read the adapter
     * currently stored here, so they follow the latest locale.
     */
    public DiseaseAdapter diseaseAdapter;
    /**
     * Also replaced by every A() call. itemClickListener and searchWatcher read page paths and
     * check flags through this field.
     */
    public MedicationAdapter medicationAdapter;
    /**
     * Set in r() to the same object as b2.d_2.d, so every fragment of this class shares one
     * instance and any state stored in it.
     */
    public b2.d_2 imageLoader;
    public b2.c displayOptions;
    public Object heldReference;

    /**
     * Sets up the process-wide b2.d_2 instance and gives it a configuration the first time only.
     * It also builds the display options that getView passes for every medication image.
     */
    @Override
    public final void r(Bundle savedInstanceState) {
        super.r(savedInstanceState);
        // Double-checked creation of the shared instance. The class lock makes sure only one
        // thread creates it.
        if (b2.d_2.d == null) {
            synchronized (b2.d_2.class) {
                if (b2.d_2.d == null) {
                    b2.d_2.d = new b2.d_2();
                }
            }
        }
        // From here on this field and b2.d_2.d are the same object, and A(), B() and getView all
        // reach the shared state through it.
        this.imageLoader = b2.d_2.d;
        // Builds the image loader configuration and initialises the shared loader once.
        b2.e_2.a_2 builder = new b2.e_2.a_2(c().getApplicationContext());
        // This is true only when b or c already holds a value. The builder was created on the line
        // above, so a warning is logged only in that case, and f is set regardless.
        if ((builder.b == null && builder.c == null) ? false : true) {
            ValueFormatter.e0(5, null, "threadPoolSize(), threadPriority() and tasksProcessingOrder() calls can overlap taskExecutor() and taskExecutorForCachedImages() calls.");
        }
        // f and g are passed together to b2.a_2.a further down whenever b or c still has to be
        // built.
        builder.f = 3;
        if ((builder.b == null && builder.c == null) ? false : true) {
            ValueFormatter.e0(5, null, "threadPoolSize(), threadPriority() and tasksProcessingOrder() calls can overlap taskExecutor() and taskExecutorForCachedImages() calls.");
        }
        builder.g = 3;
        // This is only a warning; i is assigned on the next lines whether or not j was set.
        if (builder.j != null) {
            ValueFormatter.e0(5, null, "memoryCache() and memoryCacheSize() calls overlap each other");
        }
        // 5242880 is 5 × 1024 × 1024. A value of 0 here would fall back below to one eighth of
        // maxMemory(), for example 32 MiB on a 256 MiB heap.
        builder.i = 5242880;
        builder.h = true;
        // Each of b and c is built from f and g when it is empty. When one was supplied instead, d
        // or e is set to true to record that.
        if (builder.b == null) {
            builder.b = b2.a_2.a(builder.f, builder.g, 1);
        } else {
            builder.d = true;
        }
        if (builder.c == null) {
            builder.c = b2.a_2.a(builder.f, builder.g, 1);
        } else {
            builder.e = true;
        }
        // The remaining steps fill every slot that is still empty with a default, so the builder
        // is complete before b2.e_2 is built from it.
        Context context = builder.a;
        // l is created only when k itself is missing, because l is used only to build k together
        // with ValueFormatter.P(context).
        if (builder.k == null) {
            if (builder.l == null) {
                builder.l = new ValueFormatter(4);
            }
            builder.k = new p1.h_2(ValueFormatter.P(context), builder.l);
        }
        if (builder.j == null) {
            int i = builder.i;
            if (i == 0) {
                i = (int) (Runtime.getRuntime().maxMemory() / 8);
            }
            builder.j = new a2.a_2(i);
        }
        // h is set to true above, so from this code j is always wrapped in b3.b_2.
        if (builder.h) {
            builder.j = new b3.b_2(builder.j, new c2.d_2(), 10);
        }
        if (builder.m == null) {
            builder.m = new g2.a_2(context);
        }
        if (builder.n == null) {
            builder.n = new e2.a_2();
        }
        // An options object is built from an empty b2.c.a_2 when none was given, so o is never
        // null once the builder is complete.
        if (builder.o == null) {
            b2.c.a_2 defaultOptionsBuilder = new b2.c.a_2();
            builder.o = new b2.c(defaultOptionsBuilder);
        }
        // The configuration is built on every r() call, whether or not the shared instance accepts
        // it in the block below.
        b2.e_2 configuration = new b2.e_2(builder);
        // This is the same creation guard as at the top of r(). Nothing in between clears
        // b2.d_2.d, so here it reads back the instance already created.
        if (b2.d_2.d == null) {
            synchronized (b2.d_2.class) {
                if (b2.d_2.d == null) {
                    b2.d_2.d = new b2.d_2();
                }
            }
        }
        b2.d_2 loader = b2.d_2.d;
        // A configuration is stored only while loader.a is null. When the fragment is created
        // again, the first configuration is kept and this call only logs a warning.
        synchronized (loader) {
            // Both fields are set while holding loader's lock, so two fragments running r() at the
            // same time cannot both install a configuration.
            if (loader.a == null) {
                loader.b = new b2.g_2(configuration);
                loader.a = configuration;
            } else {
                ValueFormatter.e0(5, null, "Try to initialize ImageLoader which had already been initialized before. To re-init ImageLoader with new configuration call ImageLoader.destroy() at first.");
            }
        }
        // Display options are rebuilt by every r() call, unlike the shared configuration, so each
        // fragment holds its own b2.c object.
        b2.c.a_2 optionsBuilder = new b2.c.a_2();
        optionsBuilder.e = true;
        optionsBuilder.f = true;
        this.displayOptions = new b2.c(optionsBuilder);
    }

    @Override
    public final View s(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself. Passing container still lets the root's layout params apply.
        View v = inflater.inflate(R.layout.faq_content, container, false);
        this.knowledgeButton = (ImageButton) v.findViewById(R.id.ib_knowledge);
        this.medicineButton = (ImageButton) v.findViewById(R.id.ib_medicine);
        this.searchEditText = (AEditText) v.findViewById(R.id.edit_search);
        this.expandableList = (ExpandableListView) v.findViewById(R.id.elv_content);
        this.knowledgePanel = (RelativeLayout) v.findViewById(R.id.content_background);
        this.listView = (ListView) v.findViewById(R.id.elv_content2);
        // bindListeners calls setters on five of these views, so each of those ids must exist in
        // faq_content before it runs.
        this.medicinePanel = (RelativeLayout) v.findViewById(R.id.content_background2);
        // A view made again (the tab left and entered) has no tab selected yet, so A() selects it.
        this.selectedButton = null;
        // Both calls set the same listener objects, so the second call replaces them with
        // identical ones.
        bindListeners();
        bindListeners();
        // The manual button puts the PDF manual on the FAQ stack in place of this page; Back pops it.
        v.findViewById(R.id.btn_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.support.v4.app.b_2 ft = new android.support.v4.app.b_2(FaqContentFragment.this.r);
                ft.k(FaqContentFragment.this);
                ft.l(R.id.fragment_stack, new TutorialPdfFragment(), "FRAGMENT_FAQ_TUTORIAL");
                ft.c(null);
                ft.g();
            }
        });
        return v;
    }

    /**
     * Builds both adapters for the current locale and attaches the search watcher. B() removes
     * that watcher, so the two calls must stay paired.
     */
    @Override
    public final void A() {
        int contentResId = 0;
        super.A();
        Locale locale = this.locale;
        // With no locale set, the language falls back to "en".
        String language = Locale.US.getLanguage();
        if (locale != null) {
            // Only Chinese keeps the full locale string, because the asset folders differ by
            // region and script. Java writes a script as "_#Hant", so "zh_TW_#Hant" becomes
            // "zh_TW" on the next lines, while "fr_FR" becomes just "fr".
            if (locale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
                language = locale.toString();
            } else {
                language = locale.getLanguage();
            }
        }
        // The cleaned code becomes one folder name in every page and image path below, so it must
        // match a folder under FAQ/Knowledge or FAQ/Medicine in the assets.
        this.languageCode = language;
        this.languageCode = this.languageCode.replace("_#Hans", "").replace("_#Hant", "");
        // Both maps are filled in the loop below and then handed to DiseaseAdapter unchanged.
        HashMap childrenMap = new HashMap();
        HashMap contentMap = new HashMap();
        String[] groups = null;
        String path = "";
        // For this tag the group titles come from faq_diabete_type and the pages from the
        // Knowledge folder.
        if (this.fragmentTag.equals("FRAGMENT_FAQ_DIABETES_101")) {
            groups = h().getStringArray(R.array.faq_diabete_type);
            path = "Knowledge";
        }
        // groups is assigned only for the FRAGMENT_FAQ_DIABETES_101 tag.
        int size = groups.length;
        String prefix = "";
        int i = 0;
        while (i < size) {
            if (this.fragmentTag.equals("FRAGMENT_FAQ_DIABETES_101")) {
                // Group order in faq_diabete_type must match these indexes. Each group maps to its
                // own content array and file-name prefix. Only five groups are handled; with more,
                // the extra groups would reuse the last content array and prefix.
                switch (i) {
                    case 0:
                        contentResId = R.array.faq_diabete_type1_content;
                        prefix = "m";
                        break;
                    case 1:
                        contentResId = R.array.faq_diabete_type2_content;
                        prefix = "d";
                        break;
                    case 2:
                        contentResId = R.array.faq_diabete_type3_content;
                        prefix = "e";
                        break;
                    case 3:
                        contentResId = R.array.faq_diabete_type4_content;
                        prefix = "p";
                        break;
                    case 4:
                        contentResId = R.array.faq_diabete_type5_content;
                        prefix = "o";
                        break;
                }
                // Each group's questions come from that group's own array. Arrays.asList gives a
                // fixed-size list, which is enough here because it is only read.
                List<String> questions = Arrays.asList(h().getStringArray(contentResId));
                ArrayList<String> pagePaths = new ArrayList<>();
                for (String question : questions) {
                    // Example: question 7 of the second group in "fr" gives the path
                    // Knowledge/fr/d007.html under the FAQ asset folder. %03d pads 7 to 007 and
                    // leaves 123 as it is. The number comes from indexOf, so a title that appears
                    // twice gets the number of its first copy.
                    pagePaths.add(String.format("file:///android_asset/FAQ/%1$s/%2$s/%3$s%4$s.html", path, this.languageCode, prefix, String.format("%03d", Integer.valueOf(questions.indexOf(question) + 1))));
                }
                // Page paths and question titles share the group name as key and use the same
                // child index. The child click listener relies on this.
                contentMap.put(groups[i], pagePaths.toArray(new String[0]));
                childrenMap.put(groups[i], questions.toArray(new String[0]));
            }
            i++;
        }
        // The adapter keeps these same map objects rather than copies, so searchWatcher and
        // childClickListener read exactly what was built here.
        this.diseaseAdapter = new DiseaseAdapter(groups, childrenMap, contentMap);
        this.expandableList.setAdapter(this.diseaseAdapter);
        // Only the last group starts expanded. The search watcher restores the same state when the
        // query is cleared.
        this.expandableList.expandGroup(groups.length - 1);
        b2.d_2 loader = this.imageLoader;
        if (loader.a != null) {
            // Empties the store that getView reads bitmaps from by memory-cache key, so images are
            // loaded again for the current language.
            loader.a.g.clear();
            b2.d_2 currentLoader = this.imageLoader;
            if (currentLoader.a != null) {
                // Deletes only the entries directly inside this directory. listFiles() returns
                // null when the path is not a directory or cannot be read, and that case skips the
                // loop.
                File[] files = ((File) currentLoader.a.h.handle).listFiles();
                if (files != null) {
                    for (File file : files) {
                        // The result of delete() is not checked, so a file that cannot be removed
                        // stays in place and the loop moves on to the next one.
                        file.delete();
                    }
                }
                // Both adapters are in place before A() returns normally, so the click listeners
                // and searchWatcher find one for either list.
                List<String> medicines = Arrays.asList(h().getStringArray(R.array.faq_medicine_content));
                ArrayList pagePaths = new ArrayList();
                ArrayList imagePaths = new ArrayList();
                for (String medicine : medicines) {
                    pagePaths.add(String.format("file:///android_asset/FAQ/%1$s/%2$s/%3$s%4$s.html", "Medicine", this.languageCode, "h", String.format("%03d", Integer.valueOf(medicines.indexOf(medicine) + 1))));
                    imagePaths.add(String.format("assets://FAQ/%1$s/%2$s/%3$s%4$s_pic.jpg", "Medicine", this.languageCode, "h", String.format("%03d", Integer.valueOf(medicines.indexOf(medicine) + 1))));
                }
                this.medicationAdapter = new MedicationAdapter(medicines, pagePaths, imagePaths);
                // An exception from setAdapter is caught and dropped. medicationAdapter is already
                // assigned above, so searchWatcher still filters the new adapter.
                try {
                    this.listView.setAdapter(this.medicationAdapter);
                } catch (Exception e) {
                }
                // addTextChangedListener keeps every listener added, repeats included, so a second
                // A() without a B() in between would make searchWatcher run twice per change.
                this.searchEditText.addTextChangedListener(this.searchWatcher);
                return;
            }
            throw new IllegalStateException("ImageLoader must be init with configuration before using");
        }
        throw new IllegalStateException("ImageLoader must be init with configuration before using");
    }

    /**
     * Listener fields are assigned when the fragment object is built, so this can run as soon as
     * s() has found the views.
     */
    public final void bindListeners() {
        // Both buttons share buttonClickListener, which receives the tapped view as its argument.
        this.knowledgeButton.setOnClickListener(this.buttonClickListener);
        this.medicineButton.setOnClickListener(this.buttonClickListener);
        this.searchEditText.setOnEditTextImeBackListener(this.searchDoneListener);
        // childClickListener, itemClickListener and groupClickListener each clear the search
        // field's focus before doing anything else.
        this.expandableList.setOnChildClickListener(this.childClickListener);
        this.listView.setOnItemClickListener(this.itemClickListener);
        this.expandableList.setOnGroupClickListener(this.groupClickListener);
    }

    /**
     * Dismisses both dialogs, stops the loader's executors and detaches the search watcher that
     * A() added.
     */
    @Override
    public final void B() {
        this.F = true;
        // These tags match the ones used when the dialogs were shown, such as FRAGMENT_FAQ_DIALOG
        // in the click listeners, so a renamed tag must change in both places.
        UiUtils.dismissDialogByTag(g(), "FRAGMENT_HELP_DIALOG");
        UiUtils.dismissDialogByTag(g(), "FRAGMENT_FAQ_DIALOG");
        this.heldReference = null;
        // Stops the image loader's task executors and drops pending view bindings.
        b2.g_2 engine = this.imageLoader.b;
        b2.e_2 configuration = engine.a;
        // An executor is shut down only when its flag is false; when c or d is true, that executor
        // is left running.
        if (!configuration.c) {
            // shutdownNow() also interrupts tasks that are already running, not only queued ones.
            engine.b.shutdownNow();
        }
        if (!configuration.d) {
            engine.c.shutdownNow();
        }
        // e and f are the maps that getView fills: e holds each view's latest cache key under the
        // view's hash code, and f holds one lock per image URI. Clearing them lets the next
        // getView start fresh.
        engine.e.clear();
        engine.f.clear();
        this.searchEditText.removeTextChangedListener(this.searchWatcher);
    }

    /**
     * Knowledge adapter. Group names are the keys of every map, so two groups with the same name
     * would share children, pages and visibility state.
     */
    public final class DiseaseAdapter extends BaseExpandableListAdapter {
        public final LayoutInflater inflater;
        public final String[] groups;
        public final Map<String, String[]> children;
        /**
         * This empty map is replaced in the constructor by the one A() built.
         */
        public Map<String, String[]> contentMap = new HashMap();
        /**
         * resetStates and searchWatcher clear and refill this same map object, so references to it
         * stay valid.
         */
        public Map<String, Boolean> groupStates = new HashMap();
        /**
         * Null until the constructor calls resetStates. searchWatcher then changes the arrays
         * inside it in place.
         */
        public Map<String, Boolean[]> visibleStates;

        public DiseaseAdapter(String[] groups, HashMap children, HashMap contentMap) {
            this.groups = groups;
            this.children = children;
            this.contentMap = contentMap;
            this.inflater = LayoutInflater.from(FaqContentFragment.this.c());
            // resetStates reads children, so it must run after the maps are stored.
            resetStates();
        }

        /**
         * Marks every group and every question as visible. This is both the initial state and the
         * reset used when the search text is cleared.
         */
        public final void resetStates() {
            // Existing maps are cleared rather than replaced, so code holding them sees the reset.
            if (this.visibleStates == null) {
                this.visibleStates = new HashMap();
            } else {
                this.visibleStates.clear();
            }
            if (this.groupStates == null) {
                this.groupStates = new HashMap();
            } else {
                this.groupStates.clear();
            }
            Map<String, String[]> map = this.children;
            // Keys come from children, not from groups. A group with no questions still gets an
            // empty array and a true group state.
            for (String group : map.keySet()) {
                int length = map.get(group).length;
                // A new Boolean[] starts full of null, and getChildView unboxes these entries, so
                // the loop has to set every one.
                Boolean[] states = new Boolean[length];
                for (int i = 0; i < length; i++) {
                    states[i] = true;
                }
                this.visibleStates.put(group, states);
                this.groupStates.put(group, true);
            }
        }

        @Override
        public final boolean hasStableIds() {
            // Ids are plain positions, not tied to the data, so they are not declared stable.
            return false;
        }

        @Override
        public final int getGroupCount() {
            return this.groups.length;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            // Every group name needs an entry in children. A() builds both together.
            return this.children.get(this.groups[groupPosition]).length;
        }

        @Override
        public final Object getGroup(int groupPosition) {
            return this.groups[groupPosition];
        }

        @Override
        public final Object getChild(int groupPosition, int childPosition) {
            // Uses the same lookup as getChildrenCount, so childPosition must be below that count.
            return this.children.get(this.groups[groupPosition])[childPosition];
        }

        @Override
        public final long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public final long getChildId(int groupPosition, int childPosition) {
            // Child ids restart at 0 in every group, so they are unique only within one group.
            return childPosition;
        }

        @Override
        public final boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable for the list to pass child clicks on to
            // childClickListener.
            return true;
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildHolder childHolder;
            // A row is inflated only when no recycled view is offered. Otherwise the holder stored
            // on its tag saves the findViewById lookups.
            if (convertView == null) {
                // With a null parent, the inflated root's layout_ attributes are ignored.
                convertView = this.inflater.inflate(R.layout.faq_content_child, (ViewGroup) null);
                childHolder = new ChildHolder();
                childHolder.questionText = (TextView) convertView.findViewById(R.id.tv_question);
                childHolder.childDivider = convertView.findViewById(R.id.child_divider);
                convertView.setTag(childHolder);
            } else {
                childHolder = (ChildHolder) convertView.getTag();
            }
            // String.valueOf turns a null entry into the text "null" instead of throwing.
            childHolder.questionText.setText(String.valueOf(getChild(groupPosition, childPosition)));
            // A question is shown only when its group has at least one match and the question
            // itself matched. Otherwise the row is set to GONE (8) instead of being removed, so
            // child positions stay the same as in the arrays.
            if (this.groupStates.get(this.groups[groupPosition]).booleanValue() && this.visibleStates.get(this.groups[groupPosition])[childPosition]) {
                childHolder.questionText.setVisibility(View.VISIBLE);
                childHolder.childDivider.setVisibility(View.VISIBLE);
            } else {
                childHolder.questionText.setVisibility(View.GONE);
                childHolder.childDivider.setVisibility(View.GONE);
            }
            return convertView;
        }

        public final class ChildHolder {
            public TextView questionText;
            public View childDivider;
        }

        @Override
        public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupHolder groupHolder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.faq_content_group, (ViewGroup) null);
                groupHolder = new GroupHolder();
                groupHolder.groupTitle = (TextView) convertView.findViewById(R.id.tv_category);
                ImageView image = (ImageView) convertView.findViewById(R.id.img_category);
                convertView.setTag(groupHolder);
            } else {
                groupHolder = (GroupHolder) convertView.getTag();
            }
            // Only the title is bound here. searchWatcher shows a group's visibility by expanding
            // or collapsing it, not through this view.
            groupHolder.groupTitle.setText(this.groups[groupPosition]);
            return convertView;
        }

        public final class GroupHolder {
            public TextView groupTitle;
        }
    }

    /**
     * Medication adapter. Row 0 is a header, and row n shows items[n - 1]. The checkedStates,
     * pagePaths and imagePaths lists use the same shifted index.
     */
    public final class MedicationAdapter extends BaseAdapter {
        public final LayoutInflater inflater;
        /**
         * These initial lists are replaced in the constructor by the ones A() built.
         */
        public List<String> items = new ArrayList();
        public List<String> pagePaths = new ArrayList();
        public List<String> imagePaths = new ArrayList();
        /**
         * Null until the constructor calls resetChecked. searchWatcher then sets its entries in
         * place by item index.
         */
        public List<Boolean> checkedStates;

        public MedicationAdapter(List items, ArrayList pagePaths, ArrayList imagePaths) {
            this.items = items;
            this.pagePaths = pagePaths;
            this.imagePaths = imagePaths;
            this.inflater = LayoutInflater.from(FaqContentFragment.this.c());
            // resetChecked reads items, so it runs after the lists are stored.
            resetChecked();
        }

        /**
         * Leaves exactly one true entry per item, so the search watcher can set entries by index
         * without going out of range.
         */
        public final void resetChecked() {
            if (this.checkedStates == null) {
                this.checkedStates = new ArrayList();
            } else {
                this.checkedStates.clear();
            }
            // An empty items list leaves checkedStates empty, and getCount then reports only the
            // header row.
            int size = this.items.size();
            for (int i = 0; i < size; i++) {
                if (this.checkedStates.size() > i) {
                    this.checkedStates.set(i, true);
                } else {
                    this.checkedStates.add(i, true);
                }
            }
        }

        @Override
        public final int getCount() {
            // One extra row for the header, so an empty list still shows one row.
            return this.items.size() + 1;
        }

        @Override
        public final Object getItem(int position) {
            // The header row has no item. getItem(0) returns null.
            if (position - 1 >= 0) {
                return this.items.get(position - 1);
            }
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            MedicationHolder medicationHolder;
            if (convertView == null) {
                // One layout serves both the header row and the item rows; the end of getView
                // hides the half a row does not use.
                convertView = this.inflater.inflate(R.layout.faq_content_child_medication, (ViewGroup) null);
                medicationHolder = new MedicationHolder();
                medicationHolder.rowTitle = (TableRow) convertView.findViewById(R.id.row_title);
                medicationHolder.titleText = (TextView) convertView.findViewById(R.id.tv_title_generic_or_action);
                medicationHolder.titleBorder = convertView.findViewById(R.id.border_middle);
                medicationHolder.contentRow = (TableRow) convertView.findViewById(R.id.row_content);
                medicationHolder.brandText = (TextView) convertView.findViewById(R.id.tv_brand);
                medicationHolder.genericText = (TextView) convertView.findViewById(R.id.tv_generic_or_action);
                medicationHolder.medicationImage = (ImageView) convertView.findViewById(R.id.img_medication);
                medicationHolder.bottomBorder = convertView.findViewById(R.id.border_bottom);
                convertView.setTag(medicationHolder);
            } else {
                medicationHolder = (MedicationHolder) convertView.getTag();
            }
            if (position == 0) {
                // A recycled item row reused as the header keeps its old brand, generic name and
                // picture, but the content row holding them is hidden below.
                medicationHolder.titleText.setText(R.string.faq_generic_name);
            } else {
                // An item must look like "Brand_Generic". "A_B" splits into brand "A" and generic
                // "B". Anything without exactly one underscore shows two empty texts.
                String[] parts = String.valueOf(getItem(position)).split("_");
                String brand;
                String generic;
                // split drops trailing empty strings, so "Brand_" gives a single part and, despite
                // its one underscore, also shows two empty texts.
                if (parts.length == 2) {
                    brand = parts[0];
                    generic = parts[1];
                } else {
                    brand = "";
                    generic = "";
                }
                medicationHolder.brandText.setText(brand);
                medicationHolder.genericText.setText(generic);
                // A recycled row may still hold the previous row's bitmap. Clearing it first stops
                // that image from showing while the new one loads.
                medicationHolder.medicationImage.setImageBitmap(null);
                // The steps from here check the configuration and choose the options. They then
                // either show a cached bitmap at once or queue a load task for this view.
                b2.d_2 loader = FaqContentFragment.this.imageLoader;
                String imageUri = this.imagePaths.get(position - 1);
                ImageView imageView = medicationHolder.medicationImage;
                b2.c options = FaqContentFragment.this.displayOptions;
                b2.e_2 configuration = loader.a;
                if (configuration == null) {
                    throw new IllegalStateException("ImageLoader must be init with configuration before using");
                } else if (imageView != null) {
                    if (options == null) {
                        // displayOptions is built in r(), so this fallback is taken only while
                        // that field is still null.
                        options = configuration.k;
                    }
                    // A() never builds an empty path, so this branch runs only if an empty entry
                    // is put into imagePaths later.
                    boolean isEmpty = TextUtils.isEmpty(imageUri);
                    ValueFormatter loadingListener = loader.c;
                    if (isEmpty) {
                        b2.g_2 engine = loader.b;
                        // The view's hash code is the key for its pending cache key. An empty URI
                        // removes that key, so this view has no entry recorded.
                        Integer viewId = Integer.valueOf(imageView.hashCode());
                        engine.e.remove(viewId);
                        if (options.b != 0) {
                            imageView.setImageResource(options.b);
                        } else {
                            imageView.setImageDrawable(null);
                        }
                    } else {
                        // Target size: view size, then layout params, then max size, then screen size.
                        DisplayMetrics displayMetrics = imageView.getContext().getResources().getDisplayMetrics();
                        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                        // -2 is WRAP_CONTENT. In that case the measured size is ignored. For
                        // example, a view that is not laid out yet but has a width of 120 in its
                        // params uses 120. A wrap_content view with no max width uses the screen
                        // width.
                        int width = layoutParams != null && layoutParams.width == -2 ? 0 : imageView.getWidth();
                        // A size from layout params can be -1 (MATCH_PARENT). That is not
                        // positive, so the later fallbacks still run.
                        if (width <= 0 && layoutParams != null) {
                            width = layoutParams.width;
                        }
                        if (width <= 0) {
                            width = h2.a_2.a(imageView, "mMaxWidth");
                        }
                        if (width <= 0) {
                            width = 0;
                        }
                        if (width <= 0) {
                            width = displayMetrics.widthPixels;
                        }
                        int height = layoutParams != null && layoutParams.height == -2 ? 0 : imageView.getHeight();
                        if (height <= 0 && layoutParams != null) {
                            height = layoutParams.height;
                        }
                        if (height <= 0) {
                            height = h2.a_2.a(imageView, "mMaxHeight");
                        }
                        if (height <= 0) {
                            height = 0;
                        }
                        if (height <= 0) {
                            height = displayMetrics.heightPixels;
                        }
                        ImageSize targetSize = new ImageSize(width, height, 0, 0);
                        // Example: a URI u drawn at 120 by 200 gets the key u_120x200, so the same
                        // picture at another size is stored and looked up under a different key.
                        String memoryCacheKey = new StringBuilder(imageUri).append("_").append(width).append("x").append(height).toString();
                        b2.g_2 engine = loader.b;
                        Integer viewId = Integer.valueOf(imageView.hashCode());
                        // Records the latest key for this view before the lookup, so it always
                        // reflects the most recent request.
                        engine.e.put(viewId, memoryCacheKey);
                        // This is the same store that A() clears, so right after a language change
                        // every picture misses here and is loaded again.
                        Bitmap bitmap = (Bitmap) loader.a.g.get(memoryCacheKey);
                        // A recycled bitmap counts as a miss, so it is never handed to the view.
                        if (bitmap == null || bitmap.isRecycled()) {
                            boolean hasLoadingImage = options.a != 0;
                            if (hasLoadingImage) {
                                imageView.setImageResource(options.a);
                            } else if (options.d) {
                                imageView.setImageDrawable(null);
                            }
                            // One ReentrantLock per URI. Rows asking for the same image get the
                            // same lock as long as the entry stays in the WeakHashMap.
                            WeakHashMap uriLocks = loader.b.f;
                            // The lock is looked up by URI alone, so rows showing one picture at
                            // different sizes share a lock.
                            ReentrantLock reentrantLock = (ReentrantLock) uriLocks.get(imageUri);
                            if (reentrantLock == null) {
                                reentrantLock = new ReentrantLock();
                                uriLocks.put(imageUri, reentrantLock);
                            }
                            // Every detail of the request goes into one b2.h_2, and the task below
                            // is built from it and the handler.
                            b2.h_2 loadingInfo = new b2.h_2(imageUri, imageView, targetSize, memoryCacheKey, options, loadingListener, reentrantLock);
                            b2.g_2 taskEngine = loader.b;
                            // new Handler() binds to the calling thread's Looper. It works here
                            // because getView runs on the UI thread.
                            Handler handler = options.l == null ? new Handler() : options.l;
                            b2.k_2 task = new b2.k_2(taskEngine, loadingInfo, handler);
                            taskEngine.d.execute(new b2.f_2(taskEngine, task));
                        } else {
                            // On a hit the bitmap is shown right away and no task is queued.
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                } else {
                    throw new IllegalArgumentException("Wrong arguments were passed to displayImage() method (ImageView reference must not be null)");
                }
            }
            if (position == 0) {
                setTitleVisibility(medicationHolder, View.VISIBLE);
                setContentVisibility(medicationHolder, View.GONE);
            } else {
                // Only the content row's visibility follows the search. The header row is always
                // shown and never matches.
                boolean booleanValue = this.checkedStates.get(position - 1).booleanValue();
                setTitleVisibility(medicationHolder, View.GONE);
                if (booleanValue) {
                    setContentVisibility(medicationHolder, View.VISIBLE);
                } else {
                    setContentVisibility(medicationHolder, View.GONE);
                }
            }
            return convertView;
        }

        /**
         * Each helper sets a row and its border together, so through these helpers the two always
         * share one visibility.
         */
        public static void setContentVisibility(MedicationHolder medicationHolder, int visibility) {
            medicationHolder.contentRow.setVisibility(visibility);
            medicationHolder.bottomBorder.setVisibility(visibility);
        }

        public static void setTitleVisibility(MedicationHolder medicationHolder, int visibility) {
            medicationHolder.rowTitle.setVisibility(visibility);
            medicationHolder.titleBorder.setVisibility(visibility);
        }

        public final class MedicationHolder {
            public View bottomBorder;
            public TableRow contentRow;
            public TextView brandText;
            public TextView genericText;
            public ImageView medicationImage;
            public TableRow rowTitle;
            public View titleBorder;
            public TextView titleText;
        }
    }

    /**
     * Clears the search field's focus, then opens the clicked question's page in a dialog tagged
     * FRAGMENT_FAQ_DIALOG, the tag that B() dismisses.
     */
    public final ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public final boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            if (FaqContentFragment.this.searchEditText != null && FaqContentFragment.this.searchEditText.isFocused()) {
                FaqContentFragment.this.searchEditText.clearFocus();
            }
            if (FaqContentFragment.this.fragmentTag.equals("FRAGMENT_FAQ_DIABETES_101")) {
                // Uses the same group and child indexes as the question list, so the page paths in
                // contentMap must stay aligned with the questions.
                WebFaqDialogFragment.newInstance(FaqContentFragment.this.diseaseAdapter.contentMap.get(FaqContentFragment.this.diseaseAdapter.groups[groupPosition])[childPosition]).X(FaqContentFragment.this.g(), "FRAGMENT_FAQ_DIALOG");
                // Both branches return true, so every child click counts as handled and the list
                // does no default handling of its own.
                return true;
            }
            return true;
        }
    };

    /**
     * position counts the header, so position 1 is the first medication.
     */
    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (FaqContentFragment.this.searchEditText != null && FaqContentFragment.this.searchEditText.isFocused()) {
                FaqContentFragment.this.searchEditText.clearFocus();
            }
            // Position 0 is the header and opens nothing. Other positions are shifted by one into
            // the page paths.
            if (FaqContentFragment.this.fragmentTag.equals("FRAGMENT_FAQ_MEDICATION") && position > 0) {
                WebFaqDialogFragment.newInstance(FaqContentFragment.this.medicationAdapter.pagePaths.get(position - 1)).X(FaqContentFragment.this.g(), "FRAGMENT_FAQ_DIALOG");
            }
        }
    };

    /**
     * Its only work is dropping the search field's focus before the tap is handled.
     */
    public final ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public final boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            if (FaqContentFragment.this.searchEditText != null && FaqContentFragment.this.searchEditText.isFocused()) {
                FaqContentFragment.this.searchEditText.clearFocus();
            }
            // Returning false lets the list expand or collapse the group as usual.
            return false;
        }
    };

    /**
     * On each text change, rewrites the visibility flags of the adapter that fragmentTag selects,
     * then notifies that adapter so the visible rows are redrawn.
     */
    public final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            String query;
            // Search runs only when ValueFormatter.c0 returns true for the context.
            if (ValueFormatter.c0(FaqContentFragment.this.c())) {
                // With no tag set, no list is filtered.
                if (FaqContentFragment.this.fragmentTag != null) {
                    if (FaqContentFragment.this.fragmentTag.equals("FRAGMENT_FAQ_DIABETES_101")) {
                        if (s == null) {
                            query = "";
                        } else {
                            // The result depends on the locale: under Turkish rules "I" lowercases
                            // to a dotless i, which does not match a typed "i".
                            query = s.toString().toLowerCase(FaqContentFragment.this.locale);
                        }
                        // An empty query or a lone newline counts as no search. It restores the
                        // starting layout: everything collapsed except the last group, with every
                        // question visible.
                        if (query.equals("") || query.equals("\n")) {
                            // length is the group count, so the loop collapses every group and the
                            // line after it reopens the last one.
                            int length = FaqContentFragment.this.diseaseAdapter.groups.length;
                            for (int i = 0; i < length; i++) {
                                // Each collapse has its own try, so one that throws does not stop
                                // the others.
                                try {
                                    FaqContentFragment.this.expandableList.collapseGroup(i);
                                } catch (Exception e) {
                                }
                            }
                            FaqContentFragment.this.expandableList.expandGroup(length - 1);
                            // The flags are reset before notifyDataSetChanged below, so the redraw
                            // shows every question again.
                            FaqContentFragment.this.diseaseAdapter.resetStates();
                        } else {
                            Map<String, String[]> children = FaqContentFragment.this.diseaseAdapter.children;
                            Map<String, Boolean[]> visibleStates = FaqContentFragment.this.diseaseAdapter.visibleStates;
                            // groupStates is emptied and refilled from children's keys.
                            // visibleStates keeps its arrays, and their entries are overwritten
                            // below.
                            FaqContentFragment.this.diseaseAdapter.groupStates.clear();
                            for (String group : children.keySet()) {
                                String[] questions = children.get(group);
                                // Example: in a group of three questions where one matches,
                                // hiddenCount ends at 2 and the group stays open. With none
                                // matching it reaches 3 and the group closes.
                                int hiddenCount = 0;
                                // index follows array order, which gives the same child positions
                                // that getChildView reads.
                                int index = 0;
                                for (String question : questions) {
                                    // Matching is a case-insensitive substring test. Both sides
                                    // are lowercased with the fragment's locale, so "insulin"
                                    // matches "Insulin Types".
                                    if (question.toLowerCase(FaqContentFragment.this.locale).indexOf(query) != -1) {
                                        visibleStates.get(group)[index] = true;
                                    } else {
                                        visibleStates.get(group)[index] = false;
                                        hiddenCount++;
                                    }
                                    index++;
                                }
                                // A group stays open only if at least one question matched. A
                                // group with no questions counts as all hidden and is collapsed.
                                FaqContentFragment.this.diseaseAdapter.groupStates.put(group, hiddenCount == questions.length ? false : true);
                            }
                            // Each group is expanded or collapsed by its own position, so the
                            // iteration order of the map does not matter.
                            for (String group : FaqContentFragment.this.diseaseAdapter.groupStates.keySet()) {
                                String[] groupNames = FaqContentFragment.this.diseaseAdapter.groups;
                                int groupCount = groupNames.length;
                                int groupIndex = 0;
                                // Finds the position of this group in groups. The keys come from
                                // the same array, so a match is always found before the end.
                                for (int j = 0; j < groupCount && !group.equals(groupNames[j]); j++) {
                                    groupIndex++;
                                }
                                if (FaqContentFragment.this.diseaseAdapter.groupStates.get(group).booleanValue()) {
                                    try {
                                        FaqContentFragment.this.expandableList.expandGroup(groupIndex);
                                    } catch (Exception e) {
                                    }
                                } else {
                                    try {
                                        FaqContentFragment.this.expandableList.collapseGroup(groupIndex);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            // The same map object is stored back, because its arrays were already
                            // changed in place above.
                            FaqContentFragment.this.diseaseAdapter.visibleStates = visibleStates;
                        }
                        // One notify redraws every row with the new flags, and the return keeps
                        // the medication branch below from running.
                        FaqContentFragment.this.diseaseAdapter.notifyDataSetChanged();
                        return;
                    }
                    // Reached for any tag other than FRAGMENT_FAQ_DIABETES_101. The medication
                    // list is filtered on the whole "Brand_Generic" text, so a query can match
                    // either part.
                    if (s == null) {
                        query = "";
                    } else {
                        query = s.toString().toLowerCase(FaqContentFragment.this.locale);
                    }
                    // This is the same no-search rule as for the knowledge list: resetChecked
                    // makes every item visible again.
                    if (query.equals("") || query.equals("\n")) {
                        FaqContentFragment.this.medicationAdapter.resetChecked();
                    } else {
                        List<String> items = FaqContentFragment.this.medicationAdapter.items;
                        // States are updated in place, one per item. resetChecked() guarantees the
                        // list has the same length as items.
                        List<Boolean> states = FaqContentFragment.this.medicationAdapter.checkedStates;
                        int index = 0;
                        for (String item : items) {
                            // Example: the query "gen" keeps "Brand_Generic" visible through its
                            // generic part, while "xyz" hides it.
                            if (item.toLowerCase(FaqContentFragment.this.locale).indexOf(query) != -1) {
                                states.set(index, Boolean.TRUE);
                            } else {
                                states.set(index, Boolean.FALSE);
                            }
                            index++;
                        }
                        // Stores back the same list that was changed in place.
                        FaqContentFragment.this.medicationAdapter.checkedStates = states;
                    }
                    // The header row is redrawn unchanged, because its branch in getView never
                    // reads checkedStates.
                    FaqContentFragment.this.medicationAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public final void afterTextChanged(Editable s) {
        }
    };
}
