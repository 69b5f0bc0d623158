/*
 * Keeps a single checked radio button across buttons nested inside child layouts (rows), which a
 * plain RadioGroup does not track on its own. When a layout is added directly to this group, the
 * hierarchy listener collects every RadioButton inside it at that moment, gives id-less ones an
 * id, registers one that starts checked, and attaches a listener that sends later checks through
 * check(). Removing that layout detaches those listeners again. check() holds a flag while the
 * base class applies the change, so calls made from inside that change return at once.
 */
package es.com.brarivex.photolapse;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

public class MultiRowsRadioGroup extends RadioGroup {

    public MultiRowsRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupHierarchyListener();
    }

    /**
     * A null group yields an empty list, so callers can loop over the result without a null check.
     */
    private ArrayList<RadioButton> findRadioButtons(ViewGroup radioGroup) {
        if (radioGroup == null)
            return new ArrayList<>();

        ArrayList<RadioButton> radioButtons = new ArrayList<>();
        collectRadioButtons(radioGroup, radioButtons);

        return radioButtons;
    }

    // Recursively gathers the radio buttons nested inside the given group
    private void collectRadioButtons(ViewGroup radioGroup, ArrayList<RadioButton> radioButtons) {
        int count = radioGroup.getChildCount();

        for (int i = 0; i < count; ++i) {
            View v  = radioGroup.getChildAt(i);

            if (v instanceof RadioButton)
            {
                radioButtons.add((RadioButton)v);
            }
            else if (v instanceof ViewGroup)
            {
                collectRadioButtons((ViewGroup)v, radioButtons);
            }
        }
    }


    private void setupHierarchyListener() {
        OnHierarchyChangeListener hierarchyListener = new OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (parent == MultiRowsRadioGroup.this) {
                    if (child instanceof ViewGroup) {
                        // Only layouts added directly to this group are scanned, and only once,
                        // when they are added; buttons placed into a row afterwards are not wired
                        // up.
                        for (final RadioButton radioButton : findRadioButtons((ViewGroup)child)) {
                            int id = radioButton.getId();

                            if (id == View.NO_ID) {
                                // The base check() works with ids, so each button needs one.
                                // generateViewId needs API 17; older devices fall back to the
                                // button's hash code.
                                id = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? View.generateViewId() : radioButton.hashCode();
                                radioButton.setId(id);
                            }

                            // A button that is already checked in the layout becomes the group's
                            // checked button as soon as its row is attached.
                            if (radioButton.isChecked())
                                check(id);

                            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        // The listener is detached while check() runs, so
                                        // checked-state changes made to this button during the
                                        // call do not call back into it. It is put back
                                        // afterwards.
                                        radioButton.setOnCheckedChangeListener(null);
                                        check(buttonView.getId());
                                        radioButton.setOnCheckedChangeListener(this);
                                    }
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                if (parent == MultiRowsRadioGroup.this) {
                    if (child instanceof ViewGroup) {
                        for (RadioButton radioButton : findRadioButtons((ViewGroup)child)) {
                            // Buttons in a removed row stop driving this group's selection.
                            radioButton.setOnCheckedChangeListener(null);
                        }
                    }
                }
            }
        };

        setOnHierarchyChangeListener(hierarchyListener);
    }

    // Prevents re-entrant calls while a check is already being applied
    private boolean checkInProgress = false;

    @Override
    public void check(int i) {
        // Returning here drops any nested call that arrives while the base class is still applying
        // the previous check.
        if (checkInProgress)
            return;

        checkInProgress = true;
        super.check(i);
        checkInProgress = false;
    }
}
