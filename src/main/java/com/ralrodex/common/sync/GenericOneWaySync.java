package com.ralrodex.common.sync;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.ralrodex.common.Constants;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.JsonBase;
import com.ralrodex.common.Logger;
import com.ralrodex.common.ServiceResponse;
import com.ralrodex.common.user.SyncDate;
import com.ralrodex.common.utils.DateUtils;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Manages incremental, paged one-way sync for models.
 *
 * Requires models implement {@link JsonBase}.
 *
 * @param <T> Generic parameter type
 */
class GenericOneWaySync<T extends JsonBase> {

	private static final String TAG = GenericOneWaySync.class.getSimpleName();

	private static final String ENDPOINT_PAGED = "/%s/timeline?changedSince=%s&pageSize=%s&regionFilter=%s&locale=en";

	private final String mType;
	private final String mUpdateSyncDateType;
	private final Class<T> mTypeParameterClass;

	GenericOneWaySync(String type, String updateSyncDateType, Class<T> typeParameterClass) {
		mType = type;
		mUpdateSyncDateType = updateSyncDateType;
		mTypeParameterClass = typeParameterClass;
	}

	/**
	 * forceSyncAtInterval: -1 restarts from the epoch, a positive value looks back that many ms
	 * from now, and 0 keeps the stored date.
	 */
	SyncResult fetchUpdated(final Context context, String email, String accessToken, long forceSyncAtInterval) {

		final DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
		SyncResult result = new SyncResult();

		// 1. fetch stored sync date
		SyncDate updateSyncDate = SyncDate.getDate(context, mUpdateSyncDateType, TextUtils.isEmpty(email) ? "" : email);

		if (forceSyncAtInterval == -1) {
			updateSyncDate.date = new Date(0);
		} else if (forceSyncAtInterval > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(cal.getTimeInMillis() - forceSyncAtInterval);
			updateSyncDate.date = cal.getTime();
		}

		// 2. format lookup path with sync date
		int pageSize = Constants.PAGE_SIZE;
		String path = String.format(Locale.getDefault(), ENDPOINT_PAGED, mType, DateUtils.getFullDate(updateSyncDate.date).replace("+", "%2B"), String.valueOf(pageSize), String.valueOf(Constants.REGION_SYNC));

		// loop paged import until all pages retrieved
		ServiceResponse<T> serviceResponse = new ServiceResponse<>();
		Date newSyncDate = null;
		boolean loop = true;

		// Ends on a short page or on the first failure. Pages already written stay in the
		// database.
		while (loop) {
			// 3. submit request
			serviceResponse.getServiceGetResponse("https://api.services.example", path, accessToken, mTypeParameterClass, email);

			// 4. check request succeeded
			if (serviceResponse.resultCode != 200) {
				result.success = false;
				result.resultCode = serviceResponse.resultCode;
				break;

			} else if (serviceResponse.resultObjects != null) {

				Logger.d(TAG, mType + " adding");
				try {

					// flag the update and check if more pages remain
					if (!result.updated && serviceResponse.resultObjects.size() > 0) {
						result.updated = true;
					}
					// A full page triggers one more request, which may come back empty.
					if (serviceResponse.resultObjects.size() < pageSize) {
						loop = false;
					}

					// 5. update database
					final List<T> items = serviceResponse.resultObjects;
					final Dao dao = dbHelper.getDao(mTypeParameterClass);

					// write all items of the page in one batch
					//noinspection unchecked
					dao.callBatchTasks(new Callable<Void>() {
						@Override
						public Void call() throws SQLException {
							for (T item : items) {
								//noinspection unchecked
								dao.createOrUpdate(item);
							}

							return null;
						}
					});

					Logger.d(TAG, mType + " added " + String.valueOf(items.size()));

					// 6. take the later serviceUpdated date of the page as the new sync date
					Date firstServiceUpdated = null;
					Date lastServiceUpdated;
					if (items.size() > 0) {
						firstServiceUpdated = items.get(0).serviceUpdated;
						lastServiceUpdated = items.get(items.size() - 1).serviceUpdated;

						if (firstServiceUpdated != null && lastServiceUpdated != null) {
							if (lastServiceUpdated.before(firstServiceUpdated)) {
								newSyncDate = firstServiceUpdated;
							} else {
								newSyncDate = lastServiceUpdated;
							}
						}

						// A full page may end inside a run of items sharing its date, whose rest the
						// server leaves out after that date: go on from the page's newest older date,
						// or ask again with a larger page when no date of the page lies between.
						if (loop && newSyncDate != null) {
							Date olderSyncDate = updateSyncDate.date;
							for (T item : items) {
								if (item.serviceUpdated != null && item.serviceUpdated.before(newSyncDate) && item.serviceUpdated.after(olderSyncDate)) {
									olderSyncDate = item.serviceUpdated;
								}
							}
							if (olderSyncDate == updateSyncDate.date) {
								pageSize *= 2;
							}
							newSyncDate = olderSyncDate;
							updateSyncDate.date = olderSyncDate;
						}

						// set new sync date on path for next page of results if necessary
						path = String.format(Locale.getDefault(), ENDPOINT_PAGED, mType, DateUtils.getFullDate(newSyncDate).replace("+", "%2B"), String.valueOf(pageSize), String.valueOf(Constants.REGION_SYNC));
					}

					// Saved after every page, so an interrupted sync resumes after the last stored
					// page.
					if (result.updated && newSyncDate != null) {
						SyncDate.updateDate(context, new SyncDate(mUpdateSyncDateType, TextUtils.isEmpty(email) ? "" : email, newSyncDate));
					}

				} catch (SQLException e) {

					ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
					// S109 marks a database failure, E109 any other failure.
					result.failureCode = "S109";
					result.success = false;
					break;

				} catch (Exception e) {
					ContextLogger.getInstance(context).e(TAG, mType + " E109: " + e.getMessage(), e);
					result.failureCode = "E109";
					result.success = false;
					break;
				}

			} else {
				// A 200 response without a parsed list is still a failure.
				result.success = false;
				break;
			}
		}

		// 7. return result
		return result;
	}
}
