/*
 * Lets the user search for signers, pick them from a filtered suggestion list, arrange the chosen
 * ones in a drag-sortable list with swipe-to-remove, and submit them. onCreate builds the
 * presenter from the binder id and file in the arguments. onViewCreated wires the views and then
 * passes the fragment to the presenter as its view; the presenter sends candidate users back
 * through setUsers and reports the outcome through createSignerSuccess. Text in the input drives
 * SelectSignerFilterAdapter, a picked suggestion goes to SelectedSignerAdapter, and the order
 * switch updates the adapter, the drag list and the presenter together. Touches relayed by the
 * host MXStackActivity dismiss the suggestions; that listener is registered in onViewCreated and
 * removed in onDestroyView.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.branding.widget.BrandingBgButton;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.DragableRecyclerView;
import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.swipemenu.SwipeMenu;
import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.swipemenu.SwipeMenuCreator;
import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.swipemenu.SwipeMenuItem;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.sdk.R;

import java.util.List;

import org.parceler.Parcels;

public class SelectSignersFragment extends MXFragment
        implements SelectSignerView, SimpleBarConfigurationFactory, View.OnFocusChangeListener,
        TextWatcher, View.OnClickListener, SelectSignerFilterAdapter.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener, MXStackActivity.MxTouchListener {

    private EditText signerInput;
    private RecyclerView filterRecyclerView;
    private SelectSignerFilterAdapter filterAdapter;
    private DragableRecyclerView signerRecyclerView;
    private SelectedSignerAdapter selectedSignerAdapter;
    private SelectSignerPresenter presenter;
    private BinderObject binderObject;
    private String binderId;
    private TextView signerListTitle;
    private TextView signerOrderSwitchTitle;
    private SwitchCompat signerOrderSwitch;
    private BrandingBgButton continueButton;
    private SignatureFile signatureFile;


    /**
     * Builds the search input and its suggestion list. Focus and text changes on the input arrive
     * in this fragment's onFocusChange and onTextChanged, which show, hide and refilter the list.
     */
    private void setupFilterViews() {
        signerInput = (EditText) mRootView.findViewById(R.id.select_signer_input);
        signerInput.setOnFocusChangeListener(this);
        signerInput.addTextChangedListener(this);

        filterRecyclerView = (RecyclerView) mRootView.findViewById(R.id.filter_recyclerview);
        filterRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        filterAdapter = new SelectSignerFilterAdapter();
        filterAdapter.setOnItemClickListener(this);
        filterRecyclerView.setAdapter(filterAdapter);
        // Only on Android Q and later, and only when dark mode is on, the suggestion list gets an
        // elevation of 10.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            if (getContext() != null && AndroidUtils.isDarkMode(getContext())) {
                filterRecyclerView.setElevation(10);
            }
        }

    };

    /**
     * Sets up the selected-signer list with one swipe action, Remove, at menu index 0, plus
     * long-press dragging. Drag moves are recorded in dragPosition and dropPosition and applied to
     * the adapter once the drag completes.
     */
    private void setupSignerList()
    {
        signerRecyclerView = (DragableRecyclerView) mRootView.findViewById(R.id.select_signers);
        signerRecyclerView.setLayoutManager(new LinearLayoutManager(ApplicationDelegate.getContext()));
        signerRecyclerView.setMenuCreator(new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        ApplicationDelegate.getContext());
                deleteItem.setBackground(R.color.item_remove_bg);
                deleteItem.setWidth(ApplicationDelegate.getDimen(R.dimen.dimen_82));
                deleteItem.setTitle(ApplicationDelegate.getString(R.string.Remove));
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        });
        signerRecyclerView.setSwipeEnable(true);

        // Dragging starts enabled, which matches the adapter's canReorder default of true;
        // onCheckedChanged switches both afterwards.
        signerRecyclerView.setLongPressDragEnabled(true);
        selectedSignerAdapter = new SelectedSignerAdapter();
        signerRecyclerView.setAdapter(selectedSignerAdapter);
        signerRecyclerView.setOnItemDragListener(new DragableRecyclerView.OnItemDragListener() {
            @Override
            public boolean onDragScaleable() {
                return false;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int position) {
                if(viewHolder != null) {
                    viewHolder.itemView.setBackgroundResource(R.drawable.select_signer_drag_bg);
                }
            }

            // Records positions only and leaves the adapter's list unchanged. Each call overwrites
            // both fields, so only the last pair reported before completion is applied.
            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder source, int fromPosition, RecyclerView.ViewHolder target, int toPosition, int x, int y) {
                dragPosition = fromPosition;
                dropPosition = toPosition;
            }

            @Override
            public void onDragCompleted(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // swapData moves the item rather than exchanging two items: dragging 0 to 2 in
                // [A,B,C] gives [B,C,A]. Every row is then rebound so the order numbers, computed
                // as position + 1, are redrawn.
                selectedSignerAdapter.swapData(dragPosition,dropPosition);
                selectedSignerAdapter.notifyItemRangeChanged(0, selectedSignerAdapter.getItemCount());
                // The reset makes a completion with no recorded move call swapData(0, 0), which
                // takes out the first item and puts it back in the same place.
                dragPosition = 0;
                dropPosition = 0;
                if(viewHolder != null) {
                    viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        });
        signerRecyclerView.setOnSwipedMenuItemClickListener(new DragableRecyclerView.OnSwipedMenuItemClickListener() {

            @Override
            public void onMenuItemClick(int position, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, SwipeMenu menu, int index) {
                // Index 0 is the only menu item created above, the Remove action.
                if(index == 0 && selectedSignerAdapter != null) {
                    UserObject userObject = selectedSignerAdapter.getUserObjects().get(position);
                    if(filterAdapter != null) {
                        // When the current user removes their own entry,
                        // filterAdapter.setAdded(false) is called before that entry is dropped
                        // from the filter's selected signees.
                        if (userObject.isMyself()) {
                            filterAdapter.setAdded(false);
                        }
                        filterAdapter.removeSelectSignee(userObject);
                    }
                    selectedSignerAdapter.removeSigner(position);
                    // When the last signer is removed, the header and order switch are hidden and
                    // Continue is disabled again.
                    if(selectedSignerAdapter.getUserObjects().size() == 0) {
                        setSignerListVisible(false);
                    }
                }
            }
        });
    };

    /**
     * Hold the last from and to positions reported by onMoved until onDragCompleted applies and
     * resets them.
     */
    int dragPosition;
    int dropPosition;


    /**
     * Asks before leaving. Leave tears down the adaptive UI without setting a result; Stay does
     * nothing.
     */
    private void showLeaveDialog() {
        String message = ApplicationDelegate.getString(R.string.Are_you_sure_you_want_to_leave_All_changes_will_be_lost);
        MXAlertDialog.showConfirmDialog(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Cancel_Signature), message, R.string.Leave, R.string.Stay, new MXAlertDialog.OnConfirmDialogListener() {
            @Override
            public void onConfirmed() {
                UIDevice.destroyAdaptiveUI(getActivity());
            }

            @Override
            public void onCancelled() {

            }
        });
    }

    /**
     * RESULT_OK is set before teardown so the launching activity sees the success.
     */
    @Override
    public void createSignerSuccess() {
        getActivity().setResult(Activity.RESULT_OK, null);
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    /**
     * On error nothing happens here and the screen stays open with its current selection.
     */
    @Override
    public void createSignerError() {
    }

    /**
     * The left action-bar button is labelled Cancel; clicks with id btn_left_text are routed in
     * onClick to the leave dialog.
     */
    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean b) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.showLeftButtonAsNormal(R.string.Cancel);
                actionBarView.setTitle(R.string.Select_Signers);
            }
        };
    }

    /**
     * The switch state means signing in order. When it is off, the adapter hides the reorder
     * handles and order numbers, long-press dragging is disabled, and the presenter is told the
     * same.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if(selectedSignerAdapter != null) {
            selectedSignerAdapter.setCanReorder(b);
            selectedSignerAdapter.notifyDataSetChanged();
        }
        if(signerRecyclerView != null) {
            signerRecyclerView.setLongPressDragEnabled(b);
        }
        if (presenter != null) {
            presenter.setSignByOrder(b);
        }
    }

    /**
     * Continue passes the adapter's own list object to createSignees, in the order the rows are
     * displayed.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_left_text) {
            showLeaveDialog();
        } else if(v.getId() == R.id.select_signer_continue) {
            if (presenter != null) {
                presenter.createSignees(selectedSignerAdapter.getUserObjects());
            }
        }
    }

    /**
     * Requires arguments with "binder_id" and "BinderFileVO". If the file unwraps to null,
     * signatureFile stays null and is later passed to the presenter as null. The presenter gets a
     * BinderObject that carries only the object id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binderId = getArguments().getString("binder_id");
        BinderFileVO binderFileVO = Parcels.unwrap(getArguments().getParcelable("BinderFileVO"));
        if(binderFileVO != null)
            signatureFile = binderFileVO.toSignatureFile();

        binderObject = new BinderObject();
        binderObject.setObjectId(binderId);
        presenter = new SelectSignerPresenterImpl();
        presenter.initialize(binderObject);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.select_signers_fragment, container, false);
        return mRootView;
    }

    /**
     * The cast assumes the host is an MXStackActivity, the same one that was registered with in
     * onViewCreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MXStackActivity activity = (MXStackActivity)getActivity();
        activity.unRegisterMxTouchListener(this);
    }

    /**
     * On focus gain the list is shown and refiltered with the text already typed. On focus loss it
     * is hidden, and the soft keyboard is hidden 100 ms later through a posted Runnable.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(v.getId() == R.id.select_signer_input) {
            if (hasFocus) {
                filterRecyclerView.setVisibility(View.VISIBLE);
                if (signerInput != null && filterAdapter != null) {
                    filterAdapter
                            .getFilter()
                            .filter(signerInput.getText().toString());
                }
            } else {
                filterRecyclerView.setVisibility(View.GONE);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UIDevice.hideSoftKeyboard(getActivity());
                    }
                }, 100);
            }
        }
    }

    /**
     * Picking a suggestion shows the header, clears and unfocuses the input (which also hides the
     * suggestions), hides the keyboard and appends the user. The adapter ignores duplicates.
     */
    @Override
    public void onItemClick(UserObject user, int position) {
        setSignerListVisible(true);
        clearSearchInput();
        UIDevice.hideSoftKeyboard(getActivity());
        if(selectedSignerAdapter != null) {
            selectedSignerAdapter.addUserObject(user);
        }
    }

    /**
     * Every edit, including clearing the text with setText(""), reopens a hidden suggestion list
     * and refilters it with the new text.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(filterRecyclerView != null && filterRecyclerView.getVisibility() == View.GONE) {
            filterRecyclerView.setVisibility(View.VISIBLE);
        }
        if(filterAdapter != null) {
            filterAdapter
                    .getFilter()
                    .filter(s);
        }
    }

    /**
     * Always returns false, so touches are never consumed. Every touch hides the keyboard. Only an
     * ACTION_DOWN outside the visible suggestion list's screen rectangle is considered for
     * dismissal.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        UIDevice.hideSoftKeyboard(getActivity());
        if(filterRecyclerView != null && filterRecyclerView.getVisibility() == View.VISIBLE) {
            int location[] = new int[2];
            filterRecyclerView.getLocationOnScreen(location);
            // A touch outside the suggestion list, except on the input itself, dismisses the search
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                if(event.getX() < location[0] || event.getX() > (location[0] + filterRecyclerView.getWidth())
                        || event.getY() < location[1] || event.getY() > (location[1] + filterRecyclerView.getHeight())) {
                    if(signerInput != null) {
                        int location1[] = new int[2];
                        signerInput.getLocationOnScreen(location1);
                        if(event.getX() >= location1[0] && event.getX() <= (location1[0] + signerInput.getWidth())
                                && event.getY() >= location1[1] && event.getY() <= (location1[1] + signerInput.getHeight())) {
                            return false;
                        }
                    }
                    // The input is cleared only when the soft keyboard is not reported as showing.
                    if(!UIDevice.isSoftShowing(getActivity())) {
                        clearSearchInput();
                    }
                }
            }
        }
        return false;
    }

    /**
     * The setup calls must run before presenter.onViewCreate, because the presenter may call
     * setUsers, which uses filterAdapter. Continue starts disabled until a signer is added.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MXStackActivity activity = (MXStackActivity)getActivity();
        activity.registerMxTouchListener(this);
        setupFilterViews();
        setupSignerList();
        initTitleViews();
        continueButton = (BrandingBgButton) mRootView.findViewById(R.id.select_signer_continue);
        continueButton.setOnClickListener(this);
        continueButton.setEnabled(false);
        presenter.setSignatureFile(signatureFile);
        presenter.onViewCreate(this);
    }

    /**
     * Replaces the filter adapter's candidate list; it depends on setupFilterViews having run.
     */
    @Override
    public void setUsers(List<UserObject> users) {
        filterAdapter.setUserObjects(users);
    }

    /**
     * The order result is ignored on this screen.
     */
    @Override
    public void setOrderResult(boolean isSuccess) {

    }

    /**
     * The switch listener is set here, so toggles are handled by onCheckedChanged.
     */
    private void initTitleViews() {
        signerListTitle = (TextView) mRootView.findViewById(R.id.signer_list_title);
        signerOrderSwitchTitle = (TextView) mRootView.findViewById(R.id.signer_order_switch_title);
        signerOrderSwitch = (SwitchCompat) mRootView.findViewById(R.id.select_signer_switch);
        signerOrderSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * The titles and switch use INVISIBLE rather than GONE, so their layout space stays reserved
     * while the list is empty.
     */
    private void setSignerListVisible(boolean visible) {
        if(signerListTitle != null) {
            signerListTitle.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        if(signerOrderSwitchTitle != null) {
            signerOrderSwitchTitle.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        if(signerOrderSwitch != null) {
            signerOrderSwitch.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        if(continueButton != null) {
            continueButton.setEnabled(visible);
        }

    }

    /**
     * setText("") calls onTextChanged, which makes the list visible again. For that reason the
     * list is hidden again at the end of this method, after clearFocus.
     */
    private void clearSearchInput() {
        if(signerInput != null) {
            signerInput.setText("");
            signerInput.clearFocus();
        }
        if(filterRecyclerView != null) {
            filterRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Only onTextChanged acts on edits; the two other TextWatcher callbacks are empty.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
