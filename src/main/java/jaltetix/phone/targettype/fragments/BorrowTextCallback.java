/*
 * Shows the borrow text fetched by BorrowFragment's task. When the task has a handler, reports
 * success and its resultStatus is "success", resultText goes into contentText and the view is made
 * visible. Any other outcome leaves contentText unchanged.
 */
package jaltetix.phone.targettype.fragments;

import android.view.View;

import jaltetix.phone.task.TaskListener;
import jaltetix.phone.xml.AccountXmlHandler;

final class BorrowTextCallback implements TaskListener {
	private final BorrowFragment borrowFragment;

	BorrowTextCallback(BorrowFragment borrowFragment) {
		this.borrowFragment = borrowFragment;
	}

	@Override
	public final void onComplete() {
		if (borrowFragment.borrowTask.getHandler() != null) {
	            if (borrowFragment.borrowTask.success) {
				AccountXmlHandler xmlHandler = (AccountXmlHandler) borrowFragment.borrowTask.getHandler();
				if ("success".equals(xmlHandler.resultStatus)) {
					String retString = xmlHandler.resultText;
					// The Java literal "\\n" is a backslash followed by n, so the text "A\nB" as
					// sent becomes two lines.
					if (retString.contains("\\n")) {
						retString = retString.replace("\\n", System.getProperty("line.separator"));
					}
					borrowFragment.contentText.setVisibility(View.VISIBLE);
					borrowFragment.contentText.setText(retString);
				}    
			}       
		}
	}

}
