/*
 * Titled message dialog that keeps its title and message as string resource ids in its arguments,
 * so the system can rebuild it from them after recreation.
 */
package sam.sdcardtester.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

public class MessageDialogFragment extends AppCompatDialogFragment {

    public static MessageDialogFragment newInstance(int titleId, int msgId) {
        Bundle args = new Bundle();
        args.putInt( "message.id", msgId );
        args.putInt( "title.id", titleId );

        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );

        // The resource ids are turned into text only when the dialog is built.
        builder.setMessage( getString( args.getInt("message.id") ) );
        builder.setTitle( getString( args.getInt("title.id") ) );

        return builder.create();
    }
}
