/*
 * Gives the main activity layout's root and twenty of its views as typed fields, so callers need
 * no id lookups or casts of their own. Callers get an instance from an inflate overload, which
 * inflates the layout and hands its root to bind, or they call bind on a view tree that already
 * exists. bind looks up each view in a fixed order and builds the object only when every lookup
 * succeeds. The first view it cannot find stops the whole bind with a NullPointerException naming
 * that view's resource. Nothing is reassigned after construction, so the fields stay tied to the
 * one hierarchy that was bound.
 */
package com.fenlato.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.fenlato.mobile.PageRevealCurtain;
import com.fenlato.mobile.R;

/**
 * Holds no state beyond the view references, so one instance belongs to exactly one inflated copy
 * of the layout; binding the layout again yields a separate instance.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * This is the view handed to bind, cast to FrameLayout, and not the result of an id lookup,
     * which is why it has no R.id counterpart and is exposed only through getRoot.
     */
    private final FrameLayout rootView;

    /**
     * Each public field holds the view found under the R.id constant of the same name. bind checks
     * every one for null before calling the constructor, so any instance that exists has all of
     * them non-null.
     */
    public final MaterialButton agreeButton;
    public final MaterialButton connectButton;
    public final ProgressBar connectProgress;
    public final ScrollView connectionScreen;
    public final TextView connectionStatus;
    public final LinearLayout containerScreen;
    public final MaterialButton declinePrivacyButton;
    public final TextInputEditText deviceNameInput;
    public final Button errorBackButton;
    public final TextView errorMessage;
    public final LinearLayout errorScreen;
    /**
     * The lookup for this id is cast to the app's own PageRevealCurtain class, so the layout must
     * declare that exact class (or a subclass) here or bind throws a ClassCastException.
     */
    public final PageRevealCurtain pageSwitchCurtain;
    public final ScrollView privacyScreen;
    public final TextView privacyText;
    public final Button retryButton;
    public final MaterialButton scanQrButton;
    public final TextInputEditText shareUrlInput;
    public final MaterialToolbar toolbar;
    public final FrameLayout webHost;
    public final ProgressBar webProgress;

    /**
     * Private so that bind is the only way in, which is what guarantees the non-null arguments the
     * fields rely on.
     */
    private ActivityMainBinding(FrameLayout rootView, MaterialButton agreeButton, MaterialButton connectButton,
            ProgressBar connectProgress, ScrollView connectionScreen, TextView connectionStatus,
            LinearLayout containerScreen, MaterialButton declinePrivacyButton, TextInputEditText deviceNameInput,
            Button errorBackButton, TextView errorMessage, LinearLayout errorScreen,
            PageRevealCurtain pageSwitchCurtain, ScrollView privacyScreen, TextView privacyText, Button retryButton,
            MaterialButton scanQrButton, TextInputEditText shareUrlInput, MaterialToolbar toolbar, FrameLayout webHost,
            ProgressBar webProgress) {
        this.rootView = rootView;
        this.agreeButton = agreeButton;
        this.connectButton = connectButton;
        this.connectProgress = connectProgress;
        this.connectionScreen = connectionScreen;
        this.connectionStatus = connectionStatus;
        this.containerScreen = containerScreen;
        this.declinePrivacyButton = declinePrivacyButton;
        this.deviceNameInput = deviceNameInput;
        this.errorBackButton = errorBackButton;
        this.errorMessage = errorMessage;
        this.errorScreen = errorScreen;
        this.pageSwitchCurtain = pageSwitchCurtain;
        this.privacyScreen = privacyScreen;
        this.privacyText = privacyText;
        this.retryButton = retryButton;
        this.scanQrButton = scanQrButton;
        this.shareUrlInput = shareUrlInput;
        this.toolbar = toolbar;
        this.webHost = webHost;
        this.webProgress = webProgress;
    }

    /**
     * Java's covariant return lets this narrow the ViewBinding return type to FrameLayout, so
     * callers get the concrete root type without casting.
     */
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * No parent is given, so the layout's root layout_ attributes get no LayoutParams from a
     * container, and the returned tree is attached to nothing.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * A non-null parent is required when attachToParent is true, since it is dereferenced for
     * addView; with false it may be null.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always passes false and attaches by hand below. Passing true would make LayoutInflater
        // return the parent instead of the inflated root, and bind would then be handed the wrong
        // view. The parent, when present, still supplies LayoutParams for the root.
        View view = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        // Binds the freshly inflated root whether or not it was attached, so both paths return the
        // same kind of binding.
        return bind(view);
    }

    /**
     * The view must be the layout's root FrameLayout, and the lookups search its descendants for
     * each id. The nesting follows the field order; a failed check skips every later lookup, so
     * only the first missing view in that order is ever reported.
     */
    public static ActivityMainBinding bind(View view) {
        // viewId is set just before each lookup and left unchanged when that lookup fails, so at
        // the throw below it names the view that was not found. For example, if agreeButton and
        // connectButton are found but connectProgress is not, the connectProgress check fails and
        // viewId still holds R.id.connectProgress.
        int viewId = R.id.agreeButton;
        // A view found under this id but of another class throws ClassCastException here, not the
        // NullPointerException at the end. The same holds for every cast lookup below.
        MaterialButton agreeButton = (MaterialButton) ViewBindings.findChildViewById(view, viewId);
        if (agreeButton != null) {
            viewId = R.id.connectButton;
            MaterialButton connectButton = (MaterialButton) ViewBindings.findChildViewById(view, viewId);
            if (connectButton != null) {
                viewId = R.id.connectProgress;
                ProgressBar connectProgress = (ProgressBar) ViewBindings.findChildViewById(view, viewId);
                if (connectProgress != null) {
                    viewId = R.id.connectionScreen;
                    ScrollView connectionScreen = (ScrollView) ViewBindings.findChildViewById(view, viewId);
                    if (connectionScreen != null) {
                        viewId = R.id.connectionStatus;
                        TextView connectionStatus = (TextView) ViewBindings.findChildViewById(view, viewId);
                        if (connectionStatus != null) {
                            viewId = R.id.containerScreen;
                            LinearLayout containerScreen = (LinearLayout) ViewBindings.findChildViewById(view, viewId);
                            if (containerScreen != null) {
                                viewId = R.id.declinePrivacyButton;
                                // The same pattern continues for each remaining id: update viewId,
                                // look up and cast, then descend only on non-null.
                                MaterialButton declinePrivacyButton = (MaterialButton) ViewBindings.findChildViewById(view,
                                        viewId);
                                if (declinePrivacyButton != null) {
                                    viewId = R.id.deviceNameInput;
                                    TextInputEditText deviceNameInput = (TextInputEditText) ViewBindings.findChildViewById(view,
                                            viewId);
                                    if (deviceNameInput != null) {
                                        viewId = R.id.errorBackButton;
                                        Button errorBackButton = (Button) ViewBindings.findChildViewById(view, viewId);
                                        if (errorBackButton != null) {
                                            viewId = R.id.errorMessage;
                                            TextView errorMessage = (TextView) ViewBindings.findChildViewById(view,
                                                    viewId);
                                            if (errorMessage != null) {
                                                viewId = R.id.errorScreen;
                                                LinearLayout errorScreen = (LinearLayout) ViewBindings.findChildViewById(view,
                                                        viewId);
                                                if (errorScreen != null) {
                                                    viewId = R.id.pageSwitchCurtain;
                                                    PageRevealCurtain pageSwitchCurtain = (PageRevealCurtain) ViewBindings.findChildViewById(view,
                                                            viewId);
                                                    if (pageSwitchCurtain != null) {
                                                        viewId = R.id.privacyScreen;
                                                        ScrollView privacyScreen = (ScrollView) ViewBindings.findChildViewById(view,
                                                                viewId);
                                                        if (privacyScreen != null) {
                                                            viewId = R.id.privacyText;
                                                            TextView privacyText = (TextView) ViewBindings.findChildViewById(view,
                                                                    viewId);
                                                            if (privacyText != null) {
                                                                viewId = R.id.retryButton;
                                                                Button retryButton = (Button) ViewBindings.findChildViewById(view,
                                                                        viewId);
                                                                if (retryButton != null) {
                                                                    viewId = R.id.scanQrButton;
                                                                    MaterialButton scanQrButton = (MaterialButton) ViewBindings.findChildViewById(view,
                                                                            viewId);
                                                                    if (scanQrButton != null) {
                                                                        viewId = R.id.shareUrlInput;
                                                                        TextInputEditText shareUrlInput = (TextInputEditText) ViewBindings.findChildViewById(view,
                                                                                viewId);
                                                                        if (shareUrlInput != null) {
                                                                            viewId = R.id.toolbar;
                                                                            MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(view,
                                                                                    viewId);
                                                                            if (toolbar != null) {
                                                                                viewId = R.id.webHost;
                                                                                FrameLayout webHost = (FrameLayout) ViewBindings.findChildViewById(view,
                                                                                        viewId);
                                                                                if (webHost != null) {
                                                                                    viewId = R.id.webProgress;
                                                                                    ProgressBar webProgress = (ProgressBar) ViewBindings.findChildViewById(view,
                                                                                            viewId);
                                                                                    if (webProgress != null) {
                                                                                        // The root cast happens only after all twenty
                                                                                        // lookups succeed. A tree whose root is not a
                                                                                        // FrameLayout therefore passes every check and then
                                                                                        // fails with ClassCastException at this point.
                                                                                        return new ActivityMainBinding((FrameLayout) view,
                                                                                                agreeButton, connectButton, connectProgress, connectionScreen, connectionStatus,
                                                                                                containerScreen, declinePrivacyButton, deviceNameInput, errorBackButton, errorMessage,
                                                                                                errorScreen, pageSwitchCurtain, privacyScreen, privacyText, retryButton,
                                                                                                scanQrButton, shareUrlInput, toolbar, webHost, webProgress);
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null. getResourceName yields the
        // "package:type/entry" form, so a missing agree button reads "Missing required view with
        // ID: com.fenlato.mobile:id/agreeButton".
        String resourceName = view.getResources().getResourceName(viewId);
        // Every branch that fails a null check falls through the closing braces to this line. A
        // complete layout returns from inside the deepest branch and never gets here.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
