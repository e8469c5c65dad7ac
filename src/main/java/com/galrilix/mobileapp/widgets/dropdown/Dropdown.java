/*
 * A RelativeLayout showing a label, the current choice and an arrow icon; tapping it opens an
 * EMDialog listing the labels of its items. In Single mode the dialog's OK result is an index that
 * goes to setSelectedItem, which updates the text and selectedItem and notifies the listener. In
 * Multi mode the Done result is the dialog's ListView, and its checked rows replace
 * selectedDropdownItems without touching the text or the listener. setItemList must come before
 * setup, setSelectedItem or a tap, since all of them index into itemList.
 */
package com.galrilix.mobileapp.widgets.dropdown;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.galrilix.mobileapp.R;
import com.fenlavo.emoba.delegates.Callback;
import com.fenlavo.emoba.widgets.controls.EMTextView;
import com.fenlavo.emoba.widgets.modals.EMDialog;
import com.fenlavo.emoba.widgets.models.MultiSelectOptions;
import com.fenlavo.emoba.widgets.models.SingleSelectOptions;

import java.util.ArrayList;
import java.util.List;

public class Dropdown extends RelativeLayout {

    public enum SelectionMode { Single, Multi }

    private EMTextView selectionText;
    private EMTextView txtLabel;
    private ImageView dropdownIcon;
    private Context context;

    /**
     * Title shown by the dialog in both modes; setModalTitleText replaces it.
     */
    private String modalTitleText = "Select an Item";
    private String modalTitleTextSingle = "Select an Item";
    private String modalTitleTextMulti = "Select Item(s)";

    private ItemSelectionListener itemSelectionListener;
    private DropdownItemProtocol selectedItem              = null;
    /**
     * Row pre-checked in the single-select dialog; only setSelectedItem changes it, so after setup
     * it stays at its default 0, which matches the item setup picks.
     */
    private int selectedPosition                           = 0;
    private List<DropdownItemProtocol> itemList            = new ArrayList<>();
    /**
     * Multi-mode selection, refilled only by the dialog's Done callback.
     */
    private List<DropdownItemProtocol> selectedDropdownItems = new ArrayList<>();

    private boolean readOnly                               = false;
    private boolean labelVisible                           = true;

    private SelectionMode selectionMode                    = SelectionMode.Single;

    public interface ItemSelectionListener {
        void itemSelected(Object selectedItem);
    }


    public Dropdown(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public Dropdown(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Dropdown(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }



    /* INIT METHODS */

    private void init() {
        init(R.layout.widget_dropdown);
    }

    private void init(int layoutId) {
        init(layoutId, R.id.selectionText);
    }

    private void init(int layoutId, int selectionTextId) {
        init(layoutId, selectionTextId, R.id.dropdownIcon);
    }

    /**
     * Every overload ends here; it inflates R.layout.widget_dropdown and finds its views by the
     * fixed ids.
     */
    private void init(int layoutId, int selectionTextId, int dropdownIconId) {
        // Passing this as root attaches the inflated children directly to this layout.
        inflate(this.getContext(), R.layout.widget_dropdown, this);
        dropdownIcon = (ImageView)findViewById(R.id.dropdownIcon);

        txtLabel = (EMTextView)findViewById(R.id.txtLabel);
        // labelVisible is still true during construction, so the label starts visible.
        txtLabel.setVisibility(labelVisible ? VISIBLE : GONE);

        selectionText = (EMTextView)findViewById(R.id.selectionText);

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // readOnly is read at tap time, so setReadOnly takes effect without re-registering
                // the listener.
                if(!readOnly) {
                    showOptionSelectionModal();
                }
            }
        });
    }

    /* SETUP METHODS */

    public void setup() {
        // Selects the first item and notifies the listener with its object; an empty itemList
        // makes get(0) throw IndexOutOfBoundsException.
        selectedItem = itemList.get(0);
        setSelectionText(selectedItem.label);

        if(itemSelectionListener != null) {
            itemSelectionListener.itemSelected(selectedItem.object);
        }
    }

    public Dropdown setSelectionText(String selectionText) {
        this.selectionText.setText(selectionText);
        return this;
    }
    public Dropdown setLabelText(String labelText) {
        this.txtLabel.setText(labelText);
        return this;
    }
    
    /* View State Methods*/
    public void setDropdownIconVisible(boolean isVisible) {
        dropdownIcon.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
    public Dropdown setDropdownIconColor(int color) {
        // SRC_ATOP tints only the icon's opaque pixels, keeping its shape.
        dropdownIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return this;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        // A read-only dropdown also hides its arrow icon, since taps no longer open the dialog.
        this.setDropdownIconVisible(!readOnly);
    }

    /* SETTER METHODS */

    public Dropdown setOnItemSelectionListener(ItemSelectionListener itemSelectionListener) {
        this.itemSelectionListener = itemSelectionListener;
        return this;
    }

    /* GETTER METHODS */

    public DropdownItemProtocol getSelectedItem() {
        return selectedItem;
    }

    /* LIST POPULATION METHODS*/

    public void setSelectedItem(int selectedPosition) {
        // -1 is ignored, matching indexOf's not-found value; any other out-of-range index throws
        // from itemList.get. The listener fires even when the position is unchanged.
        if(selectedPosition == -1) return;
        this.selectedPosition = selectedPosition;
        setSelectionText(itemList.get(selectedPosition).label);

        selectedItem = itemList.get(selectedPosition);
        if(itemSelectionListener != null) {
            itemSelectionListener.itemSelected(selectedItem.object);
        }
    }

    public Dropdown setItemList(List<DropdownItemProtocol> itemList) {
        // The caller's list itself is kept, so later changes to it appear the next time the dialog
        // opens; the current selection is not reset.
        this.itemList = itemList;
        return this;
    }

    public Dropdown setModalTitleText(String modalTitleText) {
        this.modalTitleText = modalTitleText;
        return this;
    }

    public Dropdown setLabelVisible(boolean labelVisible) {
        this.labelVisible = labelVisible;
        txtLabel.setVisibility(labelVisible ? VISIBLE : GONE);
        return this;
    }

    public Dropdown setSelectionMode(SelectionMode selectionMode) {
        this.selectionMode = selectionMode;
        return this;
    }

    public List<DropdownItemProtocol> getSelectedItems() {
        // Returns the live internal list, which is cleared and refilled on each Done.
        return  selectedDropdownItems;
    }

    /* LISTENERS */
    public void showOptionSelectionModal() {
        // Labels are rebuilt on every open, so dialog row i always matches itemList index i.
        final List<String> objectStrings = getSelectionList();

        switch (selectionMode) {
            case Single:
                new EMDialog.EMDialogBuilder(this.getContext(), EMDialog.ModalType.SingleSelect)
                        .setTitle(modalTitleText)
                        .setSingleSelectOptions(new SingleSelectOptions(objectStrings, selectedPosition))
                        .setCancelBtnText("Cancel")
                        .setupOkButton("Ok", new Callback() {
                            @Override
                            public void callback(Object returnData) {
                                if(returnData == null) return;

                                // Out-of-range results are dropped: with 3 items, a result of 3
                                // fails the check, while -1 passes and is then ignored by
                                // setSelectedItem.
                                if(objectStrings.size() > (Integer) returnData) {
                                    setSelectedItem((Integer) returnData);
                                }
                            }
                        })
                        .build()
                        .show();
                break;

            case Multi:
                // The current selection is passed as the initial checked state.
                final ArrayList<Integer> selectedPositionsList = new ArrayList<>();
                for (DropdownItemProtocol item : selectedDropdownItems) {
                    // DropdownItemProtocol does not override equals, so indexOf matches by
                    // identity; a selected item missing from the current itemList yields -1.
                    selectedPositionsList.add(itemList.indexOf(item));
                }
                new EMDialog.EMDialogBuilder(this.getContext(), EMDialog.ModalType.MultiSelect)
                        .setTitle(modalTitleText)
                        .setMultiSelectOptions(new MultiSelectOptions(objectStrings, selectedPositionsList))
                        .setCancelBtnText("Cancel")
                        .setupOkButton("Done", new Callback() {
                            @Override
                            public void callback(Object returnData) {
                                ListView listView = (ListView)returnData;

                                SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
                                // Clearing first means rows unchecked in the dialog drop out of
                                // the selection.
                                selectedDropdownItems.clear();
                                for (int i = 0; i < listView.getCount(); i++) {
                                    if (checkedItems.get(i)) {
                                        // Relies on the ListView rows lining up with itemList,
                                        // which getSelectionList ensures.
                                        selectedDropdownItems.add(itemList.get(i));
                                    }
                                }
                            }
                        })
                        .build()
                        .show();
                break;
        }
    }

    private List<String> getSelectionList() {
        List<String> list = new ArrayList<>();

        for(DropdownItemProtocol item : itemList) {
            list.add(item.label);
        }

        return list;
    }

}
