package info.fenrivio.mobile.activities;

import androidx.fragment.app.Fragment;

/**
 * Base of the Bible navigator's list fragments; what they share is the Fragment life cycle.
 */
public class BibleNavListFragment extends Fragment {
}
