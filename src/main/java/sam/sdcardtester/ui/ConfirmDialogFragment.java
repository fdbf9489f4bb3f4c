/*
 * Yes/no dialog whose message and button handlers come from the page the main activity's pager
 * shows, and that page must implement ConfirmDialogListener. The listener id and the message
 * resource id travel in the argument Bundle, so the dialog can be rebuilt after recreation.
 */
package sam.sdcardtester.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import sam.sdcardtester.MainActivity;

public class ConfirmDialogFragment extends AppCompatDialogFragment {

    /**
     * Both methods receive the listener id and the full argument Bundle, so extra keys the caller
     * put in can be read back.
     */
    public interface ConfirmDialogListener {
        DialogInterface.OnClickListener getPositiveListener(int id, Bundle args);
        DialogInterface.OnCancelListener getCancelListener(int id, Bundle args);
    }

    /**
     * Adds its two keys to the caller's Bundle, so args must not be null and should not already
     * use those keys.
     */
    public static ConfirmDialogFragment newInstance(int listenerId, int msgId, Bundle args) {
        args.putInt("listener.id", listenerId);
        args.putInt("message.id", msgId);
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Bundle args = getArguments();
        MainActivity act = (MainActivity) getActivity();
        // Looked up again here rather than stored, so it is the page shown at the moment of
        // cancelling.
        ConfirmDialogFragment.ConfirmDialogListener listener = (ConfirmDialogFragment.ConfirmDialogListener) act.getCurrentFragment();
        int listenerId = args.getInt( "listener.id" );
        DialogInterface.OnCancelListener cancelListener = listener.getCancelListener( listenerId, args );
        // A null cancel listener means nothing extra runs on cancel.
        if ( cancelListener != null ) {
            cancelListener.onCancel( dialog );
        }
        super.onCancel( dialog );
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        MainActivity act = (MainActivity) getActivity();

        Fragment currentFragment = act.getCurrentFragment();
        ConfirmDialogFragment.ConfirmDialogListener listener = (ConfirmDialogFragment.ConfirmDialogListener) currentFragment;
        int listenerId = args.getInt( "listener.id" );
        int msgId = args.getInt( "message.id" );
        DialogInterface.OnClickListener clickListener = listener.getPositiveListener( listenerId, args );

        AlertDialog.Builder builder = new AlertDialog.Builder( act );
        builder.setMessage( currentFragment.getString(msgId) );

        // Both buttons share one click listener, which tells them apart by the button constant it
        // receives as which.
        builder.setPositiveButton( android.R.string.yes, clickListener );
        builder.setNegativeButton( android.R.string.no, clickListener );

        return builder.create();
    }
}
