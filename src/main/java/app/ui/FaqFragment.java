/*
 * Shows an FAQ screen with two image-button sections, knowledge and medicine, each tied to its own
 * panel. One shared click listener handles switching. It restores the previously selected button's
 * normal background and icon, hides its panel, and clears the search box text and focus. It then
 * marks the clicked button as selected with a black icon, sets fragmentTag, and shows the new
 * panel. A() selects the knowledge section.
 */
package app.ui;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.velveria.tdlink.bp.R;
import com.velveria.tdlink.bp.widget.edittext.AEditText;

public class FaqFragment extends BaseLocaleFragment {
    /**
     * Meant for searchEditText, so that closing the keyboard with back also drops focus.
     */
    public final ClearFocusListener searchDoneListener = new ClearFocusListener();

    public final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // Stays 0 if the previously selected button is neither of the two known ids.
            int resId = 0;

            // On the first click nothing is selected yet, so there is no previous button to
            // restore.
            if (FaqFragment.this.selectedButton != null) {
                // Clicking the section that is already selected returns here, so the search text
                // and focus are left as they are.
                if (FaqFragment.this.selectedButton.getId() == v.getId()) {
                    return;
                }

                switch (FaqFragment.this.selectedButton.getId()) {
                    case R.id.ib_knowledge:
                        resId = R.drawable.faq_knowledge;
                        break;

                    case R.id.ib_medicine:
                        resId = R.drawable.faq_medicine;
                        break;
                }

                FaqFragment.this.selectedButton.setBackgroundResource(R.drawable.faq_select1);
                FaqFragment.this.selectedButton.setImageResource(resId);
                FaqFragment.this.currentPanel.setVisibility(View.INVISIBLE);
            }

            // Any search is reset on each real section change.
            if (FaqFragment.this.searchEditText != null) {
                if (FaqFragment.this.searchEditText.isFocused()) FaqFragment.this.searchEditText.clearFocus();
                if (FaqFragment.this.searchEditText.length() > 0) FaqFragment.this.searchEditText.setText("");
            }

            switch (v.getId()) {
                case R.id.ib_knowledge:
                    FaqFragment.this.fragmentTag = "FRAGMENT_FAQ_DIABETES_101";
                    FaqFragment.this.currentPanel = FaqFragment.this.knowledgePanel;
                    resId = R.drawable.faq_knowledge_black;
                    break;

                case R.id.ib_medicine:
                    FaqFragment.this.fragmentTag = "FRAGMENT_FAQ_MEDICATION";
                    FaqFragment.this.currentPanel = FaqFragment.this.medicinePanel;
                    resId = R.drawable.faq_medicine_black;
                    break;
            }

            // v is cast to ImageButton, so this listener expects only the two section buttons.
            FaqFragment.this.selectedButton = (ImageButton) v;
            FaqFragment.this.selectedButton.setBackgroundResource(R.drawable.faq_select);
            FaqFragment.this.selectedButton.setImageResource(resId);
            FaqFragment.this.currentPanel.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Refers to either knowledgePanel or medicinePanel, matching selectedButton.
     */
    public RelativeLayout currentPanel;
    public ExpandableListView expandableList;
    public ImageButton knowledgeButton;
    public RelativeLayout knowledgePanel;
    public ImageButton medicineButton;
    public RelativeLayout medicinePanel;
    public AEditText searchEditText;
    public ImageButton selectedButton;
    public String fragmentTag;
    public ListView listView;

    @Override
    public void A() {
        super.A();
        // knowledgeButton must be assigned before this runs. If medicine was selected, each A()
        // call switches back to knowledge; if knowledge is already selected, the listener returns
        // early.
        buttonClickListener.onClick(knowledgeButton);
    }

    /**
     * Takes focus away from the edit text when the keyboard is closed with back.
     */
    public static final class ClearFocusListener implements AEditText.OnEditTextImeBackListener {
        @Override
        public final void onImeBack(AEditText v) {
            v.clearFocus();
        }
    }
}
