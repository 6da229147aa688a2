package jaltetix.phone.targettype.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jaltetix.phone.gip.R;

/**
 * 借閱電子書歷史: the e-book borrow history shown as a dialog over the tabs. Its content is the
 * library list page (TargetTypeListFragment) for the same arguments, so the list is requested with
 * the item's module and method. AppConfig sets dialogWidth and dialogHeight to the window size
 * before the dialog is added; the dialog window takes that size when it starts.
 */
public class BorrowHistoryDialogFragment extends DialogFragment {

    public int dialogWidth;
    public int dialogHeight;
    public static BorrowHistoryDialogFragment create() {
        return new BorrowHistoryDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout content = new FrameLayout(getActivity());
        content.setId(R.id.fragment_container);
        return content;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            Fragment listFragment = new TargetTypeListFragment();
            listFragment.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, listFragment).commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null && dialogWidth > 0 && dialogHeight > 0) {
            getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
        }
    }
}
