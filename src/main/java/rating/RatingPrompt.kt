/*
 * Shows a non-cancelable rating dialog at app launch and remembers the user's choice in
 * PreferenceStore. onAppLaunch decides whether to show it from the "dontshowagain" flag, the
 * stored "APP VERSION" and a launch counter, then calls showRatingDialog. showRatingDialog builds
 * its text from TranslationUtils, falling back to string resources, and wires each button to a
 * companion handler. Every handler writes "APP VERSION" as "22", the value hasRatedThisVersion
 * tests, and the other flags they set decide whether onAppLaunch returns early next time. Both
 * entry points catch any Exception and only print it.
 */
package rating

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

import com.sthsweet.R
import com.qualaro.model.AppConstants

import preferences.PreferenceStore

import translations.AppRatingAlertKeys

import utils.TranslationUtils

class RatingPrompt {

    companion object {
        private var appTitle: String = AppConstants.APP_NAME

        /**
         * The flags are written before the store is opened, so onAppLaunch stops prompting even if
         * the store page never opens. It tries the market: scheme first, and if no activity
         * handles it, opens the https store page instead.
         */
        private fun openStoreListing(context: Context, di: DialogInterface, i: Int) {
            PreferenceStore.put("dontshowagain", true)
            PreferenceStore.put("rating_completed", true)
            PreferenceStore.put("APP VERSION", "22")
            try {
                context.startActivity(
                        Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=${AppConstants.PACKAGE_NAME}")
                        )
                )
            } catch (e: ActivityNotFoundException) {
                context.startActivity(
                        Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=${AppConstants.PACKAGE_NAME}")
                        )
                )
            }
        }

        /**
         * Writes the same flags as openStoreListing without opening anything, so later calls to
         * onAppLaunch return at the first check.
         */
        private fun declineRating(di: DialogInterface, i: Int) {
            PreferenceStore.put("rating_completed", true)
            PreferenceStore.put("dontshowagain", true)
            PreferenceStore.put("APP VERSION", "22")
        }

        /**
         * "Later" clears "dontshowagain" and leaves "rating_completed" unset, unlike the other two
         * buttons, so onAppLaunch shows the prompt again on the next launch.
         */
        private fun postponeRating(di: DialogInterface, i: Int) {
            PreferenceStore.put("dontshowagain", false)
            PreferenceStore.put("APP VERSION", "22")

        }
    }

    /**
     * This is kept on the instance and rebuilt on every showRatingDialog call, so a new language
     * or app name takes effect each time.
     */
    private var ratingMessage: String = ""


    private fun showRatingDialog(context: Context) {
        try {
            val rdialog = AlertDialog.Builder(context)

            // An empty translation selects the two resource strings joined around appTitle with
            // single spaces. Otherwise {{APP_NAME}} is replaced case-sensitively (ignoreCase is
            // false), so "Rate {{APP_NAME}}" becomes "Rate " followed by appTitle.
            ratingMessage = TranslationUtils.fetchTranslation(AppRatingAlertKeys.getAppRatingMsg())
            if (ratingMessage.isEmpty()) {
                ratingMessage =
                    context.getString(R.string.label_rate_msg_1) + " " + appTitle + " " + context.getString(
                        R.string.label_rate_msg_2
                    )
            } else {
                ratingMessage = ratingMessage.replace(
                    "{{APP_NAME}}",
                    appTitle,
                    false
                )
            }

            val strAppRatingTitle = context.getString(R.string.label_rate) + " " + appTitle

            // With no translation, the title is label_rate, a space and appTitle.
            rdialog.setTitle(
                TranslationUtils.fetchTranslationOrDefault(
                    AppRatingAlertKeys.getAppRatingTitle(),
                    strAppRatingTitle
                )
            )
            rdialog.setMessage(ratingMessage)
            rdialog.setIcon(R.mipmap.ic_launcher)
            rdialog.setPositiveButton(
                TranslationUtils.fetchTranslationOrDefault(
                    AppRatingAlertKeys.getAppRatingBTxtYes(),
                    context.getString(R.string.alert_positive_yes)
                )
            ) { dialog, which ->
                openStoreListing(
                    context,
                    dialog,
                    which
                )
            }
            rdialog.setNegativeButton(
                TranslationUtils.fetchTranslationOrDefault(
                    AppRatingAlertKeys.getAppRatingBTxtNo(),
                    context.getString(R.string.alert_no_thanks)
                )
            ) { dialog, which ->
                declineRating(
                    dialog,
                    which
                )
            }
            rdialog.setNeutralButton(
                TranslationUtils.fetchTranslationOrDefault(
                    AppRatingAlertKeys.getAppRatingBTxtLater(),
                    context.getString(R.string.alert_remind_later)
                )
            ) { dialog, which ->
                postponeRating(
                    dialog,
                    which
                )
            }
            val ratingDialog = rdialog.create()
            // Back or an outside touch cannot dismiss the dialog, so it closes only through one of
            // the three buttons, and each of them writes the preference flags.
            ratingDialog.setCancelable(false)
            ratingDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun onAppLaunch(countLaunch: Boolean, context: Context) {
        try {
            // Returns early only when both conditions hold. After "Later", dontshowagain is false,
            // so the prompt keeps showing even though the version matches. Any stored value whose
            // text is not "true" counts as false.
            if ((PreferenceStore.get("dontshowagain", false).toString().toBoolean()
                            && hasRatedThisVersion())
            ) {
                return
            }
            if (countLaunch) {
                // The stored value is turned into text and parsed as a Long, with 0 as the
                // default. For example, a count of 1 becomes 2 here, and 2 is stored before the
                // check below.
                val launchCount = PreferenceStore.get("launch_count", 0).toString().toLong() + 1

                PreferenceStore.put("launch_count", launchCount)

                // Record the time of the first launch
                if (PreferenceStore.get("date_firstlaunch", 0).toString().toLong() == 0L) {
                    PreferenceStore.put("date_firstlaunch", System.currentTimeMillis())
                }
                // The counter is written before this check, so the first counted launch only
                // records 1 and the dialog appears from the second launch on, every launch, until
                // rate or decline is pressed.
                if (launchCount >= 2) {//show rating dialog after 2nd launch
                    showRatingDialog(context)
                }
            } else {
                // With countLaunch false the launch counter and first-launch time are left
                // untouched and the dialog is shown at once.
                showRatingDialog(context)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun hasRatedThisVersion(): Boolean {
        // Compares the stored text with the literal "22" that all three handlers write. It
        // therefore becomes true once any button has been pressed, while a missing key, read as
        // "", does not match.
        return PreferenceStore.get("APP VERSION", "").toString() == "22"
    }
}
