/*
 * Tests the two callbacks that create a file to sign along with its first signee, and checks what
 * the presenter shows when the core refuses that signee. The presenter's view field is swapped for
 * a dynamic proxy that records each called method name in order. callback builds either callback
 * by reflection from its class name, passing the presenter, a signee argument and a sign-now flag.
 * onCompleted is then called with a stored file, and the recorded calls are compared.
 */
package com.belrazo.binder.ui.pageview.sign;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.SdkScreenTest;
import com.belrazo.binder.ui.pageview.PagerPresenterImpl;
import com.belrazo.binder.ui.pageview.PagerView;
import com.belrazo.coreserver.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The callbacks that make a file to sign and its first signee, when the signee is refused. */
@RunWith(RobolectricTestRunner.class)
public class SignCallbacksRulesTest extends SdkScreenTest {
    /**
     * Filled by the view proxy in call order and compared as a whole at the end.
     */
    private final List<String> calls = new ArrayList<>();
    private PagerPresenterImpl presenter;


    @SuppressWarnings("unchecked")
    private Interactor.Callback<SignatureFile> callback(String name, Class<?> signee, Object assignee, boolean signNow)
            throws Exception {
        // The class is found by its simple name under the pageview package. The second parameter
        // type selects the constructor: UserObject for a member callback, String for an address
        // callback. setAccessible allows a constructor that is not public.
        Constructor<?> made = Class.forName("com.belrazo.binder.ui.pageview." + name)
                .getDeclaredConstructor(PagerPresenterImpl.class, signee, boolean.class);
        made.setAccessible(true);
        return (Interactor.Callback<SignatureFile>) made.newInstance(presenter, assignee, signNow);
    }

    @Test
    public void aSigneeTheCoreRefusesEndsInTheGenericError() throws Exception {
        BinderObject binder = new BinderObject();
        binder.setObjectId(binderId);
        presenter = new PagerPresenterImpl();
        presenter.initialize(binder);
        // The private view field is set after initialize, so the calls recorded from this point on
        // come from the callbacks.
        Field view = PagerPresenterImpl.class.getDeclaredField("view");
        view.setAccessible(true);
        view.set(presenter, Proxy.newProxyInstance(PagerView.class.getClassLoader(), new Class[]{PagerView.class},
                (proxy, method, args) -> calls.add(method.getName())));
        Store.Obj deal = store.create("file", binderId).set("name", "Deal.pdf");
        deal.addTo("pages", store.create("page", binderId).set("file", deal.id).set("type", 1).id);
        SignatureFile file = new SignatureFile();
        file.setObjectId(binderId);
        file.setId(deal.id);
        // the core refuses a signer who does not exist, and anyone from a viewer
        callback("CreateSignatureFileCallback", UserObject.class, new BinderMember(binderId, "nobody"), false).onCompleted(file);
        idle();
        // Ann is made a viewer before the second callback runs.
        store.get(binderId).addTo("viewers", ann);
        callback("CreateSignatureFileByEmailCallback", String.class, "dee@example.org", true).onCompleted(file);
        idle();
        // Each refusal yields hideProgress followed by showGenericError, in that order, twice.
        assertEquals("[hideProgress, showGenericError, hideProgress, showGenericError]", calls.toString());
    }
}
