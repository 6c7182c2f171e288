/*
 * Gives fragments the Activity-style helpers their code calls, by forwarding each one to the host
 * activity, which getContext casts to BaseActivity. Preferences, dialogs, results and finishing
 * all go through that activity, so these helpers only work while the fragment is attached. The two
 * abstract methods make every subclass declare its own activity-result and back-press handling.
 */
package com.cydero.remot.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.cydero.remot.BaseActivity;
import com.cydero.remot.model.ConfirmPopupInterface;
import com.cydero.remot.model.IDialogComm;

import java.io.File;

public abstract class BaseFragment extends Fragment  {

    /**
     * Handler bound to the main looper, so anything posted through it runs on the UI thread.
     */
    Handler h = new Handler(Looper.getMainLooper());
    LayoutInflater inflater;
    /**
     * Root of the inflated layout; subclasses assign it in onCreateView, and findViewById below
     * searches only inside it.
     */
    View root;
    public View findViewById(int id)
    {
        return root.findViewById(id);
    }

    /**
     * Narrows Fragment.getContext to BaseActivity with a cast, so hosting this fragment in any
     * other activity type throws ClassCastException here.
     */
    @Override
    public BaseActivity getContext()
    {
        return (BaseActivity)getActivity();
    }



    public Intent getIntent()
    {
        return getActivity().getIntent();
    }


    public Object getSystemService(String key)
    {
        return getActivity().getSystemService(key);
    }


    public void setResult(int result, Intent i)
    {
        getActivity().setResult(result, i);
    }
    public void setResult(int result)
    {
        getActivity().setResult(result);
    }

    public void finish()
    {
        getContext().finish();
    }

    public void putStringToPreff(String key, String val)
    {
        getContext().putStringToPreff(key,val);
    }
    public void putIntToPreff(String key, int val)
    {
        getContext().putIntToPreff(key,val);
    }

    public String retrieveStringFromPreff(String key)
    {
        return getContext().retrieveStringFromPreff(key);
    }

    public String retrieveStringFromPreff(String key, String defaultVAl)
    {
        return getContext().retrieveStringFromPreff(key, defaultVAl);
    }

    /**
     * Exceptions from showing the dialog are swallowed, so a call made while the activity is
     * missing or closing does nothing.
     */
    public void showPopupOkCancel(String message, String title, IDialogComm callback, final boolean email, String okTxt, String cancelTxt) {
        try {
            getContext().showPopupOkCancel(message, title, callback, email, okTxt, cancelTxt);
        } catch (Exception ex)
        {
            // failures to show the dialog are ignored
        }
    }

    public void showPopupMessage(String errorMessage, String errorTitle, final ConfirmPopupInterface cpi) {
        try {
            getContext().showPopupMessage(errorMessage, errorTitle, cpi);
        } catch (Exception ex)
        {
            // failures to show the dialog are ignored
        }

    }






    public File getDir(String name,int type)
    {
        return getActivity().getDir(name,type);
    }

    /**
     * Unlike the six-argument overload, this one does not catch exceptions.
     */
    public void showPopupOkCancel(String message, String title, IDialogComm callback, final boolean email)
    {
        getContext().showPopupOkCancel(message,title,callback,email);
    }

    /**
     * Re-declared abstract so each subclass must supply its own result handling.
     */
    @Override
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
    public abstract void onBackPressed();
}
