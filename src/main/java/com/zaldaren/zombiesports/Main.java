/*
 * Activity subclass that adds nothing; all its behavior is inherited from Marmalade's
 * LoaderActivity.
 */
package com.zaldaren.zombiesports;

import com.ideaworks3d.marmalade.LoaderActivity;

public class Main extends LoaderActivity
{
}
