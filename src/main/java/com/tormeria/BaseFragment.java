/*
 * Fragment base giving subclasses a protected context field.
 */
package com.tormeria;

import android.content.Context;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    protected Context context;
}
