/*
 * A User that can be sent through a Parcel, and that adds a country and two signup flags.
 * writeToParcel and the private constructor must handle the same fields in the same order:
 * username, password, email, bday as a string, gender, three flag bytes, then country.
 * validateLoginInfo is not written, so a copy read from a Parcel always has it false.
 */
package com.brinetia.brinetia.profile.create

import android.os.Parcel
import android.os.Parcelable

import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.user.User

class SignupUser : User, Parcelable {
    var validateLoginInfo = false
    var isComplete = false

    override fun isCountryInEU(): Boolean {
        return User.isCountryInEU(country)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(username)
        dest.writeString(password)
        dest.writeString(email)
        // A null bday is written as an empty string and is read back through JSONParser.
        dest.writeString(bday?.toString().orEmpty())
        dest.writeInt(gender)
        // Booleans are written as one byte each, 1 or 0, and any nonzero byte reads back as true.
        dest.writeByte((if (consentToTerms) 1 else 0).toByte())
        dest.writeByte((if (parentalConsent) 1 else 0).toByte())
        dest.writeByte((if (isComplete) 1 else 0).toByte())
        dest.writeString(country)
    }

    constructor() : super() {}

    private constructor(`in`: Parcel) : super() {
        username = `in`.readString()
        password = `in`.readString()
        email = `in`.readString()
        bday = JSONParser.parseJSONObjectFromString(`in`.readString())
        gender = `in`.readInt()
        consentToTerms = `in`.readByte().toInt() != 0
        parentalConsent = `in`.readByte().toInt() != 0
        isComplete = `in`.readByte().toInt() != 0
        // A null country read from the Parcel becomes an empty string, matching the field's
        // default.
        country = `in`.readString().orEmpty()
    }

    var country = ""

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SignupUser> {
            override fun createFromParcel(`in`: Parcel): SignupUser {
                return SignupUser(`in`)
            }

            override fun newArray(size: Int): Array<SignupUser?> {
                return arrayOfNulls(size)
            }
        }
    }
}
