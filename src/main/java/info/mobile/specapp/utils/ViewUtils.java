/*
 * Static helpers shared by list rows and screens. They tint circle and bitmap drawables with
 * colors held as numbers, pick an in or out arrow from a direction letter, and convert compact
 * timestamp strings to display patterns. They also show styled error snackbars and the offline
 * dialog, and swap a form with a progress view. drawClocking ties several together: it writes a
 * clocking's time and direction into a row, then asks GwUtils.GetInput for its incidences and
 * hands each answer to paintInci, which sets the name, color circle, location marker and click
 * target. getColor is the number-to-color step used by the tinting methods and the input adapters.
 */
package info.mobile.specapp.utils;

import android.annotation.TargetApi;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import info.mobile.specapp.R;
import info.mobile.specapp.activity.ClockingDetailActivity;
import info.mobile.specapp.lib.GatewayClient;
import info.mobile.specapp.lib.InputValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ViewUtils {

    private static final String TAG = "ViewUtils";

    @SuppressWarnings("unchecked")
    public static final <T> T findIn(View view, Class<T> klass, int id) {
        return (T) view.findViewById(id);
    }

    public static final void ErrorView(View view, int id) {
        // Resolves the string resource and shows it through the text overload below.
        ErrorView(view, view.getResources().getString(id));
    }

    /**
     * Upper-cases only the first character and leaves the rest as given, e.g. "hello wORLD"
     * becomes "Hello wORLD"; the input needs at least one character, as substring(0, 1) throws on
     * an empty string.
     */
    public static final String capitalize(String input) {
        return input.substring(0, 1).toUpperCase() + input.substring(1);
    }

    /**
     * Shows a long snackbar anchored on the given view, with the primary dark background,
     * error-colored text and room for up to five lines so longer messages are not cut short.
     */
    public static final void ErrorView(View view, String text) {
        Snackbar msg = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        View sbView = msg.getView();
        sbView.setBackgroundColor(view.getResources().getColor(R.color.colorPrimaryDark));
        TextView textView = (TextView) msg.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(view.getResources().getColor(R.color.colorError));
        textView.setMaxLines(5);
        msg.show();
    }

    /**
     * Tints the circle drawable with the color getColor derives from the number and puts it left
     * of the text, replacing any other compound drawables.
     */
    public static void SetColorCircle(TextView tv, double aDouble) {
        int color = getColor(aDouble);

        GradientDrawable circle;
        // mutate() so each row's circle keeps its own color
        circle = (GradientDrawable) tv.getResources().getDrawable(R.drawable.circle).mutate();
        circle.setColor(color);
        tv.setCompoundDrawablesWithIntrinsicBounds(circle, null, null, null);
    }

    /**
     * Like SetColorCircle, but with an already resolved color and the small circle, placed below
     * the text.
     */
    public static void SetColorCircleSmall(TextView tv, int color) {
        GradientDrawable circle;
        circle = (GradientDrawable) tv.getResources().getDrawable(R.drawable.circle_small);
        ((GradientDrawable) circle.mutate()).setColor(color);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, circle);
    }

    /**
     * Multiplies the bitmap's pixels by the color from getColor, so white areas take the full
     * color and black stays black; the resource must be a bitmap or the cast fails, and mutate()
     * keeps the filter off other users of the same drawable.
     */
    public static void SetColorBitmap(TextView tv, double aDouble, int bitmap_drawable_id) {
        Drawable drawable = tv.getResources().getDrawable(bitmap_drawable_id).mutate();
        BitmapDrawable bitmap = (BitmapDrawable) drawable;
        bitmap.setColorFilter(getColor(aDouble), PorterDuff.Mode.MULTIPLY);
        tv.setCompoundDrawablesWithIntrinsicBounds(bitmap, null, null, null);
    }

    /**
     * Picks the left icon from a one-letter direction, case-insensitively: q, e or i give the
     * incoming arrow, r, s or o the outgoing one, and anything else the plain circle, the same
     * mapping as drawDirectionString; a null direction throws from toLowerCase.
     */
    public static void drawDirection(TextView tv, String sentido) {
        int id = R.drawable.circle;
        switch (sentido.toLowerCase()) {
            case "q":
            case "e":
            case "i":
                id = R.drawable.entra;
                break;
            case "r":
            case "s":
            case "o":
                id = R.drawable.sale;
                break;
        }
        Drawable drawable = tv.getResources().getDrawable(id).mutate();
        tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    /**
     * Keeps the low 24 bits of the number's integer part as RGB and parses them as an opaque
     * color, e.g. 16711680.0 gives 0xFF0000, "#FF0000", red, and -1.0 keeps 0xFFFFFF, white. A
     * null value fails on unboxing and, like any failure here, is logged and answered with gray.
     */
    public static int getColor(Double aDouble) {
        int color;
        try {
            int mask = aDouble.intValue() & 0x00ffffff;
            String hexColor = String.format("#%06X", mask);
            color = Color.parseColor(hexColor);

        } catch (Exception ex) {
            Log.e(TAG, "onBindViewHolder: Color error: ", ex);
            color = Color.GRAY;
        }
        return color;
    }

    /**
     * Formats the current moment with the pattern through formatDate, so it uses the default
     * locale.
     */
    public static String getNow(String pattern) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        return formatDate(pattern, cal.getTime());
    }

    /**
     * Parses with English month and day names and returns null instead of throwing when the text
     * does not match, so callers must check the result.
     */
    public static Date getDate(String pattern, String date) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
        Date d;
        try {
            d = sdf.parse(date);
        } catch (ParseException ignored) {
            ignored.printStackTrace();
            return null;
        }
        return d;
    }

    /**
     * Formats with the device's default locale, unlike the parsing methods, which use English.
     */
    public static String formatDate(String pattern, Date date) {
        SimpleDateFormat fmt = new SimpleDateFormat(pattern);
        return fmt.format(date);
    }

    /**
     * Reads a stamp laid out as yyyyMMddHHmmss and re-formats it, e.g. a stamp ending in 093000
     * with pattern "HH:mm" gives "09:30".
     */
    public static String formatDate(String pattern, String date) {
        SimpleDateFormat sdf;
        Date d;
        try {
            sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            d = sdf.parse(date);

            sdf = new SimpleDateFormat(pattern);
            return sdf.format(d);

        } catch (ParseException ignored) {
            // unparseable input falls back to the current time
        }
        return getNow(pattern);
    }

    /**
     * Reads the theme's actionBarSize attribute in pixels, or 0 if the theme does not define it;
     * the typed array is recycled right after reading.
     */
    public static int getToolbarHeight(Context context, int layout_height) {
        final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        int toolbarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        return toolbarHeight;
    }

    /**
     * With show true the form is hidden and the progress view shown, with false the reverse; if
     * either view is null the call does nothing.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static final void showProgress(final boolean show,
                                          final View formView,
                                          final View progressView) {
        if ((formView == null) || (progressView == null)) {
            return;
        }
        // From API 13 the alphas fade over the platform's short animation time, and each end
        // listener sets its view's visibility again once its fade completes; older versions only
        // switch visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = formView.getResources().getInteger(android.R.integer.config_shortAnimTime);

            formView.setVisibility(show ? View.GONE : View.VISIBLE);
            formView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    public static void drawClocking(final View view, final InputValue iv) {
        TextView tvTimeClocking = (TextView) view.findViewById(R.id.clocking_time);
        // hora goes through the yyyyMMddHHmmss parser, so a value it cannot read shows the current
        // time instead.
        tvTimeClocking.setText(formatDate("HH:mm", iv.hora));
        drawDirection(tvTimeClocking, iv.sentido);

        // paint incidence name & color
        final TextView inci = (TextView) view.findViewById(R.id.clocking_inci);
        // Cleared first so a recycled row shows no old name before an answer arrives; a null
        // answer leaves it empty.
        inci.setText("");

        final Context context = view.getContext();

        // Without an incidence map the row looks up incidencia_0; otherwise it makes one lookup
        // per entry, joining key and value with an underscore, e.g. incidencia mapped to 3 asks
        // for incidencia_3. Every answer paints the same TextView, so with several entries the
        // last answer to arrive stays.
        if (iv.inputs == null)
            GwUtils.GetInput(context, "incidencia_0", new GwUtils.Result<HashMap<String, Object>>() {
                @Override
                public void onResult(HashMap<String, Object> input) {
                    paintInci(input, inci, iv, view, context);
                }
            });
        else
            for (Map.Entry<String, String> data : iv.inputs.entrySet()) {
                GwUtils.GetInput(context, data.getKey() + "_" + data.getValue(), new GwUtils.Result<HashMap<String, Object>>() {
                    @Override
                    public void onResult(HashMap<String, Object> input) {
                        paintInci(input, inci, iv, view, context);
                    }
                });
            }
    }

    /**
     * Fills the row from a map holding texto and color; color must be a Double or the cast throws,
     * and a null map changes nothing.
     */
    private static void paintInci(HashMap<String, Object> input, TextView inci, final InputValue iv, View view, final Context context) {
        if (input != null) {
            final String inciName = "" + input.get("texto");
            inci.setText(inciName);
            final double color = (double) input.get("color");
            SetColorCircle(inci, color);

            // Null, empty, "-1,-1" and "0,0" all count as having no position, so the marker is
            // hidden.
            if (iv.geo == null || iv.geo.equalsIgnoreCase("") || iv.geo.equalsIgnoreCase("-1,-1") || iv.geo.equalsIgnoreCase("0,0")) {
                view.findViewById(R.id.localizedClocking).setVisibility(View.INVISIBLE);
                // A recycled row drops the place of the clocking it showed before
                view.setOnClickListener(null);

            } else {
                view.findViewById(R.id.localizedClocking).setVisibility(View.VISIBLE);
                // A tap opens the detail screen with the location, color, name and raw time as
                // extras.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ClockingDetailActivity.class);
                        intent.putExtra("GEOINCI", iv.geo);
                        intent.putExtra("COLORINCI", color);
                        intent.putExtra("NAMEINCI", inciName);
                        intent.putExtra("TIMEINCI", iv.hora);
                        context.startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Shows the dialog only while GatewayClient.serverOffline is set: accept just closes it, and
     * retry recreates the activity so it loads again.
     */
    public static void AlertConnection(final Activity a) {
        if (GatewayClient.serverOffline)
            new AlertDialog.Builder(a, R.style.AlertDialogStyle)
                    .setTitle(R.string.connection_failure)
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            a.recreate();
                        }
                    }).create().show();
    }

    /**
     * Text form of the direction mapping used by drawDirection, with " N/S " for any other letter.
     */
    public static String drawDirectionString(String sentido) {
        switch (sentido.toLowerCase()) {
            case "q":
            case "e":
            case "i":
                return "entra";
            case "r":
            case "s":
            case "o":
                return "sale";
            default:
                return " N/S ";
        }
    }
}
