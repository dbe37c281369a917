package com.albetix.phone.dialog;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Base of the app's bottom sheets.
 */
public abstract class BaseBottomSheetDialogFragment extends BottomSheetDialogFragment {
}
