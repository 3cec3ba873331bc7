/*
 * m_Activity is set only in onCreate and never cleared here.
 */
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Marmalade engine's loader activity, which can't be had here. It only keeps the
 * running activity in m_Activity, where the engine's extensions find it; the engine itself, its
 * native code and its drawing surface are not rebuilt.
 */
public class LoaderActivity extends Activity
{
    public static LoaderActivity m_Activity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_Activity = this;
    }
}
