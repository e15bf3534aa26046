/*
 * Shows pages built from the intent's "data" list in a ViewPager hosted by a dialog, with six
 * TextView dots marking the current page. onCreate only shows the nested CustomDailog, whose
 * onCreateDialog builds the Dialog, stores it in mDialog, then calls init and setTab in that
 * order: init looks its views up in mDialog, and setTab needs the pager init found. The pages
 * belong to the dialog fragment's child fragment manager. Selecting a page repaints the dots
 * through btnAction, and the close button dismisses the dialog and finishes the activity.
 */
package com.solbenia;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.fragments.BeaconPopupAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class BeaconSliderActivity extends FragmentActivity implements View.OnClickListener {

    private ViewPager                       _mViewPager;
    private BeaconPopupAdapter              _adapter;
    ArrayList<HashMap<String, String>>      data;
    ImageView                               close;
    /**
     * Assigned by CustomDailog.onCreateDialog; null until then, which onClick checks before
     * dismissing.
     */
    Dialog mDialog;
    /**
     * Dot indicators for pages 0 to 5; btnAction gives exactly one of them the selected
     * background.
     */
    TextView circle1;
    TextView circle2;
    TextView circle3;
    TextView circle4;
    TextView circle5;
    TextView circle6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CustomDailog mdialog = new CustomDailog();
        Bundle b = new Bundle();
        // Forwards the "data" extra to the fragment's arguments, although init reads the list from
        // the intent directly.
        b.putSerializable("data", getIntent().getSerializableExtra("data"));
        mdialog.setArguments(b);
        // Showing the fragment triggers onCreateDialog, which builds the dialog and runs init and
        // setTab.
        mdialog.show(getSupportFragmentManager(), "addons_fragment");
    }

    /**
     * Requires mDialog to already hold the slider layout; pages is the dialog fragment's child
     * manager, handed on to the adapter.
     */
    private void init(FragmentManager pages) {
        // Unchecked cast: the extra must be an ArrayList of String-to-String maps.
        data = (ArrayList<HashMap<String,String>>)getIntent().getSerializableExtra("data");
        _mViewPager = (ViewPager) mDialog.findViewById(R.id.viewPager);

        close = (ImageView) mDialog.findViewById(R.id.close);
        close.setOnClickListener(this);
        circle1 = (TextView) mDialog.findViewById(R.id.circle1);
        circle2 = (TextView) mDialog.findViewById(R.id.circle2);
        circle3 = (TextView) mDialog.findViewById(R.id.circle3);
        circle4 = (TextView) mDialog.findViewById(R.id.circle4);
        circle5 = (TextView) mDialog.findViewById(R.id.circle5);
        circle6 = (TextView) mDialog.findViewById(R.id.circle6);

        _adapter = new BeaconPopupAdapter(pages, data);
        _mViewPager.setAdapter(_adapter);
        // The page listener is attached only later in setTab, so the first dot is highlighted by
        // hand here, matching btnAction(0).
        _mViewPager.setCurrentItem(0);
        setButton(circle1, R.drawable.rounded_selected_cell);
        setButton(circle2, R.drawable.rounded_cell);
        setButton(circle3, R.drawable.rounded_cell);
        setButton(circle4, R.drawable.rounded_cell);
        setButton(circle5, R.drawable.rounded_cell);
        setButton(circle6, R.drawable.rounded_cell);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // onCreate sets no layout of its own, so the activity is ended together with the
            // dialog.
            finish();
        }
    }

    private void setTab() {
        // Must run after init, because _mViewPager is assigned there.
        _mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}

            @Override
            public void onPageSelected(int position) {
                btnAction(position);
            }

            @Override
            public void onPageScrollStateChanged(int position) {}
        });
    }

    /**
     * Maps a page position to its dot, e.g. position 2 highlights circle3 and resets the other
     * five; positions outside 0 to 5 match no case and leave the dots unchanged.
     */
    private void btnAction(int action){
        switch (action) {
            case 0:
                setButton(circle1, R.drawable.rounded_selected_cell);
                setButton(circle2, R.drawable.rounded_cell);
                setButton(circle3, R.drawable.rounded_cell);
                setButton(circle4, R.drawable.rounded_cell);
                setButton(circle5, R.drawable.rounded_cell);
                setButton(circle6, R.drawable.rounded_cell);
                break;

            case 1:
                setButton(circle2, R.drawable.rounded_selected_cell);
                setButton(circle1, R.drawable.rounded_cell);
                setButton(circle3, R.drawable.rounded_cell);
                setButton(circle4, R.drawable.rounded_cell);
                setButton(circle5, R.drawable.rounded_cell);
                setButton(circle6, R.drawable.rounded_cell);
                break;

            case 2:
                setButton(circle3, R.drawable.rounded_selected_cell);
                setButton(circle1, R.drawable.rounded_cell);
                setButton(circle2, R.drawable.rounded_cell);
                setButton(circle4, R.drawable.rounded_cell);
                setButton(circle5, R.drawable.rounded_cell);
                setButton(circle6, R.drawable.rounded_cell);
                break;

            case 3:
                setButton(circle4, R.drawable.rounded_selected_cell);
                setButton(circle1, R.drawable.rounded_cell);
                setButton(circle2, R.drawable.rounded_cell);
                setButton(circle3, R.drawable.rounded_cell);
                setButton(circle5, R.drawable.rounded_cell);
                setButton(circle6, R.drawable.rounded_cell);
                break;

            case 4:
                setButton(circle5, R.drawable.rounded_selected_cell);
                setButton(circle1, R.drawable.rounded_cell);
                setButton(circle2, R.drawable.rounded_cell);
                setButton(circle3, R.drawable.rounded_cell);
                setButton(circle4, R.drawable.rounded_cell);
                setButton(circle6, R.drawable.rounded_cell);
                break;

            case 5:
                setButton(circle6, R.drawable.rounded_selected_cell);
                setButton(circle1, R.drawable.rounded_cell);
                setButton(circle2, R.drawable.rounded_cell);
                setButton(circle3, R.drawable.rounded_cell);
                setButton(circle4, R.drawable.rounded_cell);
                setButton(circle5, R.drawable.rounded_cell);
                break;
        }
    }

    /**
     * Uses circle_padding for both width and height; getDimension returns float pixels and the
     * cast truncates, so 24.6 becomes 24.
     */
    private void setButton(TextView btn, int back){
        btn.setWidth((int) getResources().getDimension(R.dimen.circle_padding));
        btn.setHeight((int) getResources().getDimension(R.dimen.circle_padding));
        btn.setBackground(getResources().getDrawable(back));
    }

    /**
     * The slider dialog: it becomes the activity's mDialog, which init() and setTab() fill.
     */
    public static class CustomDailog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The cast assumes the host is a BeaconSliderActivity; any other host throws
            // ClassCastException.
            BeaconSliderActivity activity = (BeaconSliderActivity) getActivity();
            // Stored on the activity before init runs, because init finds every view through
            // activity.mDialog.
            activity.mDialog = new Dialog(activity);
            activity.mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.mDialog.setContentView(R.layout.dialog_beacon_slider);
            activity.init(getChildFragmentManager());
            activity.setTab();
            return activity.mDialog;
        }

        /**
         * The dialog's content is also this fragment's view (DialogFragment puts it back into the
         * dialog), where the child fragment manager finds the pager that the pages go into.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The slider layout is the first child of the dialog's content frame, and it is
            // detached before returning because a view that still has a parent cannot be added to
            // another one.
            ViewGroup content = (ViewGroup) getDialog().findViewById(android.R.id.content);
            View slider = content.getChildAt(0);
            content.removeView(slider);
            return slider;
        }
    }
}
