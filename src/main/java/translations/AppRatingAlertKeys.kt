/*
 * Returns the fixed keys for the rating dialog's texts, in the form TranslationUtils looks up
 * among the config's translations.
 */
package translations

object AppRatingAlertKeys {
    fun getAppRatingMsg() = "app_rating_msg"
    fun getAppRatingTitle() = "app_rating_title"
    fun getAppRatingBTxtYes() = "app_rating_btn_yes"
    fun getAppRatingBTxtNo() = "app_rating_btn_no"
    fun getAppRatingBTxtLater() = "app_rating_btn_later"
}
