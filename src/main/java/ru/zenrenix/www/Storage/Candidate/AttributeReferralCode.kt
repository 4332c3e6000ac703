package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

/** The answer to a referral code check. */
class AttributeReferralCode {
    @SerializedName("attributes")
    var checkedCode: CheckedCode? = null

    class CheckedCode {
        @SerializedName("is_correct")
        var isCorrect = false
    }
}
