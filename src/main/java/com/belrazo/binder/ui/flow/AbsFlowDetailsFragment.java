package com.belrazo.binder.ui.flow;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.widget.ActionBarView;

import org.parceler.Parcels;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * The details screen of one flow object (a transaction, a to-do, ...): its header, built by the
 * subclass, over the object named by the argument ARG_BASE_OBJECT (a wrapped EntityVO). The
 * presenter loads the flow; once it is ready the header is bound and the title set.
 *
 * @param <P>  the presenter
 * @param <T>  the flow object; a class with a public no-argument constructor
 * @param <VH> the header
 */
public abstract class AbsFlowDetailsFragment<P extends BaseFlowDetailsPresenter<?, T>, T extends EntityBase,
        VH extends BaseFlowDetailsViewHolder<T>> extends MXFragment
        implements BaseFlowDetailsView, BaseFlowDetailsViewHolder.OnItemClickListener, SimpleBarConfigurationFactory {
    public static final String ARG_BASE_OBJECT = "arg_base_object";

    protected T mBaseObject;
    protected P mPresenter;
    protected ActionBarView mActionBarView;
    protected VH mHeaderViewHolder;
    protected BinderFlow mFlow;

    protected abstract void onCreateBaseObjectContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);

    protected abstract P getPresenter();

    protected abstract void updateTitle();

    protected abstract VH createHeaderViewHolder();

    public abstract void preDownloadAttachment(EntityBase entity);

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBaseObject = baseObjectFromArguments();
        mPresenter = getPresenter();
        ((BaseFlowDetailsPresenter) mPresenter).initialize(mBaseObject);
    }

    /** The object of the class T with the ids of the EntityVO in the arguments; null without. */
    @SuppressWarnings("unchecked")
    private T baseObjectFromArguments() {
        Bundle args = getArguments();
        EntityVO vo = args == null || args.getParcelable(ARG_BASE_OBJECT) == null ? null
                : (EntityVO) Parcels.unwrap(args.getParcelable(ARG_BASE_OBJECT));
        if (vo == null) {
            return null;
        }
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[1];
        try {
            T object = ((Class<T>) type).getDeclaredConstructor().newInstance();
            object.setObjectId(vo.getObjectId());
            object.setId(vo.getItemId());
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make " + type, e);
        }
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(content);
        mHeaderViewHolder = createHeaderViewHolder();
        mHeaderViewHolder.setBaseObject(mBaseObject);
        content.addView(mHeaderViewHolder.itemView);
        registerForContextMenu(mHeaderViewHolder.itemView);
        mRootView = scrollView;
        setContentView(scrollView);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((BaseFlowDetailsPresenter) mPresenter).onViewCreate(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        onCreateBaseObjectContextMenu(menu, v, menuInfo);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRoot) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                mActionBarView = actionBarView;
                updateTitle();
            }
        };
    }

    /** The flow is loaded: the header shows the object and the title is set. */
    @Override
    public void onFlowDataReady(BinderFlow flow) {
        mFlow = flow;
        if (mHeaderViewHolder != null) {
            mHeaderViewHolder.onBindViewHolder(0);
        }
        updateTitle();
    }

    @Override
    public void onDestroyView() {
        mPresenter.onViewDestroy();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.cleanup();
    }
}
