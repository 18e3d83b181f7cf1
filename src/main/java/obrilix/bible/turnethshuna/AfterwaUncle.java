/*
 * A Preference subclass that adds no behaviour of its own: each of its three constructors passes
 * the context, attributes and default style straight to the androidx Preference constructor.
 */
package obrilix.bible.turnethshuna;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class AfterwaUncle extends Preference{
   
    public AfterwaUncle(final Context context) {
        super(context);
    }

    public AfterwaUncle(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AfterwaUncle(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
