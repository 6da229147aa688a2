/*
 * Support-library Fragment base that the content screens extend; it adds no members.
 */
package jaltetix.phone.content;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
