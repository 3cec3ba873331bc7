/*
 * Sets up the shared cross-reference banner instance with the application context and the given
 * app key, then shows it. This runs on the calling thread and always returns 0.
 */
package unnamed;

import com.ideaworks3d.marmalade.LoaderActivity;
import com.zaldaren.cr.ZaldarenCRBanner;

class AndroidCrossReference {
    public int androidCrossReference(final String appKey) {
        ZaldarenCRBanner bn = ZaldarenCRBanner.getInstance();
        bn.init(LoaderActivity.m_Activity.getApplicationContext(), appKey);
        bn.showBanner();
        return 0;
    }
}
