package za.co.tornerix.juicer.ui.main;

import android.arch.lifecycle.ViewModel;

/**
 * Holds the section number of a tab.
 */
public class PageViewModel extends ViewModel {

    private int index;

    public void setIndex(int index) {
        this.index = index;
    }
}
