/*
 * Handles a detail-list request: success and failure both arrive in onError and are reported
 * through DialogManager.dialogFlagN. DialogManager.resultCode is set from the returned items.
 */
package com.valvirio.android_googleplay.field;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import net.ixvatro.sqmk.android.lib.api.DetailInfo;
import net.ixvatro.sqmk.android.lib.api.DetailListRequest;
import net.ixvatro.sqmk.android.lib.core.RequestCallback;
import net.ixvatro.sqmk.android.lib.core.RequestDispatcher;
import net.ixvatro.sqmk.android.lib.core.RequestHolder;

final class EventListCallback implements RequestCallback {
	@Override
	public final void onError(RequestHolder requestHolder, Exception tr) {
		if (tr != null) {
            DialogManager.dialogFlagN = 3;
            return;
        }
        switch (RequestDispatcher.getResultCode(requestHolder)) {
			case 0: {
				final DetailListRequest request =
						(DetailListRequest) requestHolder
								.getRequestAs(DetailListRequest.class);
				List list;

				// A missing request object is treated as an empty list.
				if (request == null) {
					list = new ArrayList();
				} else {
					list = request.items;
				}
				// This default of 6 holds when the list is empty. Each item overwrites resultCode,
				// so the last item's category decides; for example, categories [2, 5] end at 4.
				DialogManager.resultCode = 6;

				Iterator<DetailInfo> iterator = list.iterator();

				while (iterator.hasNext()) {
					// Categories 1 to 5 map to 0 to 4, category 10 maps to 5, and 9 or any other
					// category maps to 6.
					switch (iterator.next().category) {
						case 9: {
							DialogManager.resultCode = 6;
							continue;
						}
						case 1: {
							DialogManager.resultCode = 0;
							continue;
						}
						case 2: {
							DialogManager.resultCode = 1;
							continue;
						}
						case 5: {
							DialogManager.resultCode = 4;
							continue;
						}
						case 4: {
							DialogManager.resultCode = 3;
							continue;
						}
						case 3: {
							DialogManager.resultCode = 2;
							continue;
						}
						case 10: {
							DialogManager.resultCode = 5;
							continue;
						}
						default: {
							DialogManager.resultCode = 6;
							continue;
						}
					}
				}

				DialogManager.dialogFlagN = 2;
				break;
			}
			// Codes 6, 9, 10 and any other code give -1, -2, -3 and -4; only code 6 stores an
			// error message.
			case 6: {
				DialogManager.errorMessage = RequestDispatcher
						.getErrorMessage(requestHolder);
				DialogManager.dialogFlagN = -1;
				break;
			}
			case 9: {
				DialogManager.dialogFlagN = -2;
				break;
			}
			case 10: {
				DialogManager.dialogFlagN = -3;
				break;
			}
			default: {
				DialogManager.dialogFlagN = -4;
				break;
			}
		}
	}
}
