/*
 * Posted by SearchClickListener 10 seconds after a search starts. It stops the search unless a
 * search dialog exists and its n() returns true.
 */
package app.meter;

public final class SearchTimeoutRunnable implements Runnable
{
    public final SearchClickListener clickListener;

    public SearchTimeoutRunnable(SearchClickListener listener)
    {
        this.clickListener = listener;
    }

    @Override
    public final void run()
    {
        if ((clickListener.fragment.searchDialog == null) || (!clickListener.fragment.searchDialog.n()))
            clickListener.fragment.stopSearch();
    }
}
