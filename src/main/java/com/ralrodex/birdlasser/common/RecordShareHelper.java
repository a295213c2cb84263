/*
 * Shares a sighting record as a rarity report through a chooser. It builds a plain-text report
 * from the record's species, seen or heard status, date, coordinates and notes. It sends this as
 * an email to the configured addresses, adds SMS and Gmail targets with the same text, and uses
 * preference defaults when the configured number or addresses fail validation.
 */
package com.ralrodex.birdlasser.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.ralrodex.birdlasser.R;
import com.ralrodex.common.PreferencesHelper;
import com.ralrodex.common.Validation;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.utils.StringUtils;
import com.ralrodex.common.viewholder.SpeciesViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RecordShareHelper {
  private final Context context;

  public RecordShareHelper(Context context) {
    this.context = context;
  }

  /**
   * The report is built line by line from localized format strings: species with seen or heard
   * status, date, coordinates, and notes, then a blank line and a closing line from resources. A
   * null or empty comment is shown as an empty notes line.
   */
  private String buildEmailBody(Record record) {
    String speciesName = SpeciesViewHolder.getSpeciesName(context, record.species.id);
    // The date is shown in the record's own time zone offset, not the device's.
    String displayDate = DateUtils.getLocalDateOnly(record.date, record.timeZoneOffset);
    String speciesStatus =
        context.getString(record.seen ? R.string.common_seen : R.string.common_heard);
    String emailBody =
        String.format(
            Locale.getDefault(),
            context.getString(R.string.email_record_body_species),
            speciesName,
            speciesStatus)
            + "\n";
    emailBody +=
        String.format(
            Locale.getDefault(), context.getString(R.string.email_record_body_date), displayDate)
            + "\n";
    emailBody +=
        String.format(
            Locale.getDefault(),
            context.getString(R.string.email_record_body_location),
            StringUtils.locationToString(record.locationLatitude.doubleValue()),
            StringUtils.locationToString(record.locationLongitude.doubleValue()))
            + "\n";
    emailBody +=
        String.format(
            Locale.getDefault(),
            context.getString(R.string.email_record_body_notes),
            TextUtils.isEmpty(record.comment) ? "" : record.comment)
            + "\n\n";
    emailBody += context.getString(R.string.email_sent_via);
    return emailBody;
  }

  public void shareRecord(Record record) {
    PreferencesHelper preferences = PreferencesHelper.getHelper(context);
    String speciesName = SpeciesViewHolder.getSpeciesName(context, record.species.id);
    // If the stored number fails validation, whether it is missing or malformed, the default
    // number from resources is used in its place.
    String smsreceiver = preferences.getPreferenceString("ralrodexRaritiesNumber");
    if (!Validation.isNumberValid(smsreceiver)) {
      smsreceiver = context.getString(R.string.preference_rarities_mobile_default);
    }

    String emailreceiver = preferences.getPreferenceString("ralrodexRaritiesEmail");
    if (!Validation.isEmailsValid(emailreceiver)) {
      emailreceiver = context.getString(R.string.preference_rarities_email_default);
    }

    // Splits on commas and ignores spaces around them, so two addresses written with " , " between
    // them become a two-element array.
    String[] emailAddresses = emailreceiver.split("\\s*,\\s*");
    Intent emailIntent = new Intent();
    emailIntent.setAction(Intent.ACTION_SEND);
    emailIntent.setType("message/rfc822");
    emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.rarity_share_subject, speciesName));
    emailIntent.putExtra(
        Intent.EXTRA_TEXT,
        buildEmailBody(record));
    Intent share = Intent.createChooser(emailIntent, context.getString(R.string.common_intent_choose_action));
    PackageManager pm = context.getPackageManager();

    // this empty intent allows us to use queryIntentActivities to get a list of intents into a
    // ResolveInfo list
    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");

    // build additional labeled intents for messaging and Gmail targets
    List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
    List<LabeledIntent> intentList = new ArrayList<>();
    for (int i = 0; i < resInfo.size(); i++) {
      // Extract the label, append it, and repackage it in a LabeledIntent
      ResolveInfo ri = resInfo.get(i);
      String packageName = ri.activityInfo.packageName;
      // Matching is by substring in the package name, checked in this order, so a package that
      // matches more than one check only takes the first branch. Packages that match none of them
      // are left out.
      if (packageName.contains("android.email")) {
        emailIntent.setPackage(packageName);
      } else if (packageName.contains("mms")) {
        // The messaging app is addressed explicitly by component. It receives the number in an
        // "address" extra and the same report as its message text.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra("address", smsreceiver);

        // add a text message
        intent.putExtra(
            Intent.EXTRA_TEXT,
            buildEmailBody(record));
        intentList.add(
            new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
      } else if (packageName.contains("android.gm")) {
        // This Gmail target repeats the email intent's extras but is bound to the app's component,
        // so it appears as its own labeled entry.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.rarity_share_subject, speciesName));
        intent.putExtra(
            Intent.EXTRA_TEXT,
            buildEmailBody(record));
        intentList.add(
            new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
      }
    }

    // The labeled intents are added to the chooser next to the apps that already match the email
    // intent.
    share.putExtra(
        Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));
    context.startActivity(share);
  }
}
