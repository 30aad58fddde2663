/*
 * A DialogFragment whose content is built in code from a DialogBuilder. The builder collects the
 * title, text, body view, buttons and cancel flags, and its show creates the fragment and hands it
 * the builder. onCreateDialog then lays these out in a vertical LinearLayout. The builder keeps
 * the fragment so its dismiss can close it later. Because the builder lives only in a field, a
 * fragment the system recreates has none and removes itself.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.mylhyl.circledialog.params.TextParams;

import java.util.function.Consumer;

/**
 * A dialog with an optional title, a plain or HTML text (whose links open a screen with the link as
 * its "url" extra), an optional body view and up to three buttons. A button only calls its
 * listener; the listener dismisses the dialog when it is done.
 */
public class MessageDialog extends DialogFragment {
    /**
     * Set by DialogBuilder.show before the fragment is added; it is not saved with the fragment's
     * state.
     */
    public DialogBuilder builder;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        AppCompatDialog dialog = new AppCompatDialog(context);
        // No builder means there is nothing to show, as after recreation. setShowsDialog(false)
        // keeps the empty dialog from appearing, and the state-loss variant avoids throwing if
        // state was already saved.
        if (builder == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
            return dialog;
        }
        // 16dp converted to pixels, for example 48 at density 3.0. The bottom padding uses half of
        // it, so the button row sits closer to the edge.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);
        if (builder.title != null) {
            TextView title = new TextView(context);
            title.setText(builder.title);
            title.setTextSize(18);
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, 0, 0, pad / 2);
            root.addView(title);
        }
        if (builder.text != null) {
            TextView text = new TextView(context);
            text.setText(builder.text);
            // Only gravity is read from textParams; other settings made through configText have no
            // effect here.
            text.setGravity(builder.textParams.gravity);
            // Links made by setHtmlText respond to taps only with LinkMovementMethod. Plain
            // strings from setText are not Spanned and skip it.
            if (builder.text instanceof Spanned) {
                text.setMovementMethod(LinkMovementMethod.getInstance());
            }
            root.addView(text);
        }
        if (builder.bodyView != null) {
            // A view can have only one parent, and addView throws IllegalStateException otherwise.
            // Detaching it first lets the same body view be reused when the dialog is built again.
            if (builder.bodyView.getParent() != null) {
                ((ViewGroup) builder.bodyView.getParent()).removeView(builder.bodyView);
            }
            root.addView(builder.bodyView);
            // Runs after the view is added, so the callback sees it inside the dialog's layout.
            if (builder.onBodyView != null) {
                builder.onBodyView.accept(builder.bodyView);
            }
        }
        // Buttons are right-aligned in the order neutral, negative, positive, so positive ends up
        // rightmost. A null text leaves that button out.
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        addButton(buttons, builder.neutralText, builder.neutralListener);
        addButton(buttons, builder.negativeText, builder.negativeListener);
        addButton(buttons, builder.positiveText, builder.positiveListener);
        root.addView(buttons);
        dialog.setContentView(root);
        // Touch-outside is set on the dialog itself, while cancelable goes through the fragment,
        // which applies it to the dialog it shows.
        dialog.setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
        setCancelable(builder.cancelable);
        return dialog;
    }

    private static void addButton(LinearLayout parent, String text, View.OnClickListener listener) {
        if (text == null) {
            return;
        }
        // borderlessButtonStyle as the default style attribute gives flat, text-only buttons.
        Button button = new Button(parent.getContext(), null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        // A null listener leaves the button in place, but tapping it does nothing.
        button.setOnClickListener(listener);
        parent.addView(button);
    }

    /**
     * A mutable holder with fluent setters. onCreateDialog reads its public fields when the dialog
     * is created, so changes made later are not shown.
     */
    public static class DialogBuilder {
        public String title;
        public CharSequence text;
        public final TextParams textParams = new TextParams();
        public View bodyView;
        public Consumer<View> onBodyView;
        public String positiveText, negativeText, neutralText;
        public View.OnClickListener positiveListener, negativeListener, neutralListener;
        public boolean cancelable = true;
        public boolean canceledOnTouchOutside = true;
        /**
         * Null until show is called. Each show replaces it with a new fragment, so dismiss closes
         * only the latest one.
         */
        public MessageDialog dialog;

        public DialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public DialogBuilder setText(String text) {
            this.text = text;
            return this;
        }

        /**
         * A link in html starts activityClass of packageName with the link's href as "url".
         */
        public DialogBuilder setHtmlText(String html, String packageName, String activityClass) {
            // Spanned has no setSpan, so the parsed text is copied into a SpannableStringBuilder,
            // whose spans can be edited.
            Spanned spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
            SpannableStringBuilder linked = new SpannableStringBuilder(spanned);
            // Each URLSpan is replaced by a ClickableSpan over the same range, so a tap opens the
            // given activity instead of the handler URLSpan would start. Each span keeps its own
            // href.
            for (URLSpan span : linked.getSpans(0, linked.length(), URLSpan.class)) {
                String href = span.getURL();
                int start = linked.getSpanStart(span), end = linked.getSpanEnd(span);
                linked.removeSpan(span);
                linked.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        Intent intent = new Intent();
                        intent.setClassName(packageName, activityClass);
                        intent.putExtra("url", href);
                        // An explicit intent by class name; if no such activity exists,
                        // startActivity throws ActivityNotFoundException.
                        widget.getContext().startActivity(intent);
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            this.text = linked;
            return this;
        }

        public DialogBuilder configText(Consumer<TextParams> config) {
            // Runs at once on the shared textParams; of its settings, onCreateDialog uses only
            // gravity.
            config.accept(textParams);
            return this;
        }

        public DialogBuilder setBodyView(View view, Consumer<View> onBodyView) {
            this.bodyView = view;
            this.onBodyView = onBodyView;
            return this;
        }

        public DialogBuilder setPositive(String text, View.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public DialogBuilder setNegative(String text, View.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public DialogBuilder setNeutral(String text, View.OnClickListener listener) {
            neutralText = text;
            neutralListener = listener;
            return this;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogBuilder setCanceledOnTouchOutside(boolean cancel) {
            this.canceledOnTouchOutside = cancel;
            return this;
        }

        public DialogBuilder show(FragmentManager manager, boolean allowStateLoss) {
            // Makes a new fragment on each call, tagged "MessageDialog". With allowStateLoss, the
            // add is committed even after onSaveInstanceState, where show would throw
            // IllegalStateException.
            dialog = new MessageDialog();
            dialog.builder = this;
            if (allowStateLoss) {
                manager.beginTransaction().add(dialog, "MessageDialog").commitAllowingStateLoss();
            } else {
                dialog.show(manager, "MessageDialog");
            }
            return this;
        }

        public void dismiss(boolean allowStateLoss) {
            // Does nothing if show has not been called.
            if (dialog == null) {
                return;
            }
            if (allowStateLoss) {
                dialog.dismissAllowingStateLoss();
            } else {
                dialog.dismiss();
            }
        }
    }
}
