package com.fenlavo.emoba.fragments.base;

import android.support.v4.app.Fragment;

/**
 * Base class of the library's fragments.
 */
public class EMBaseFragment extends Fragment {
}
