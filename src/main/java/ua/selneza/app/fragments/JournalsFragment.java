package ua.selneza.app.fragments;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;

import ua.selneza.app.MainActivity;
import ua.selneza.app.Utils;

/**
 * A simple {@link Fragment} subclass.
 */
public class JournalsFragment extends Fragment {
    public boolean retainInstance = true;

    protected View v;

    /**
     * Does nothing by default; tab fragments override it to highlight their own bottom button.
     */
    public void setActiveButton() { }

    /**
     * Resolved through Utils, not through this fragment's getActivity().
     */
    public MainActivity getMainActivity() {
        return Utils.getActivity();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
