/*
 * Models a care recipient that can be built from JSON, passed between Android components as a
 * Parcelable, and partly refreshed from the network through Cloud2. The secondary constructor and
 * PARSER read the same JSON keys. Only DETAIL also fills addresses and emergencyContacts, so
 * objects from the other paths keep those null until fetchAddresses fills addresses. writeToParcel
 * and CREATOR.createFromParcel must handle fields in exactly the same order. Each nullable value
 * is preceded by an int marker, and each list also carries its count. Equality and hashing depend
 * only on id.
 */
package com.renvator.evv.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.utils.EvvDateUtils
import java.util.Date

/**
 * addresses and emergencyContacts default to null, so callers that omit them get the same state as
 * the lighter JSON parsers.
 */
open class Patient(
    override var id: String,
    var firstName: String,
    var lastName: String,
    val dateOfBirth: Date?,
    val sex: Sex,
    val emergencyContact: EmergencyContact?,
    var addresses: List<Address>? = null,
    var emergencyContacts: List<EmergencyContact>? = null,
    val payerProviderLinksByProvider: List<PayerProviderLinkByProvider>?,
    val recipientProviderLinks: List<RecipientProviderLink>?,
    val noSignatureReasonConfig: RecipientDefaultNoSignature? = null
) : Entity, Parcelable {

    /**
     * Reads the same keys as PARSER and maps the JSON key gender to sex through Sex.parse;
     * addresses and emergencyContacts are not read here and stay null.
     */
    constructor(jsonHelper: JsonHelper): this(
        id = jsonHelper.readString("id"),
        firstName = jsonHelper.readString("firstName"),
        lastName = jsonHelper.readString("lastName"),
        dateOfBirth = jsonHelper.readDate("dateOfBirth", EvvDateUtils.BIRTH_DAY_FORMATTER),
        sex = Sex.parse(jsonHelper.readString("gender")),
        emergencyContact = jsonHelper.readObject(EmergencyContact.PARSER, "emergencyContact"),
        payerProviderLinksByProvider = jsonHelper.readList(PayerProviderLinkByProvider.PARSER, "payerProviderLinksByProvider"),
        recipientProviderLinks = jsonHelper.readList(RecipientProviderLink.PARSER, "recipientProviderLinks"),
        noSignatureReasonConfig = jsonHelper.readObject(RecipientDefaultNoSignature.PARSER, "recipientDefaultNoSignatureReason")
    )

    /**
     * Refreshes only id and the two names, leaving every other field as it was. Because equals and
     * hashCode use id, reassigning it changes which patients this one is equal to.
     */
    fun update(jsonHelper: JsonHelper) {
        this.id = jsonHelper.readString("id")
        this.firstName = jsonHelper.readString( "firstName")
        this.lastName = jsonHelper.readString("lastName")
    }

    /**
     * The first empty-name check returns lastName, so ("Ann", "Lee") gives "Ann Lee", ("Ann", "")
     * gives "Ann", ("", "Lee") gives "Lee", and two empty names give "".
     */
    val fullName: String get() {
        if (firstName.isEmpty())
            return lastName
        if (lastName.isEmpty())
            return firstName
        return "$firstName $lastName"
    }

    override fun toString(): String {
        return fullName
    }

    /**
     * Looks up addresses by this patient's own id and stores the result on the object, so a later
     * writeToParcel carries them.
     */
    suspend fun fetchAddresses(context: Context, providerId: String) : List<Address> {
        val addresses = Cloud2.getAddressesByPatientId(context, id, providerId)
        this.addresses = addresses
        return addresses
    }

    /**
     * Uses the patientId argument rather than this.id, and the result is returned without being
     * stored on the object.
     */
    suspend fun fetchDocuments(context: Context, patientId: String): List<Document> {
        return Cloud2.getDocuments(context, patientId)
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact-class check means an instance of a subclass of this open class never equals a
        // plain Patient with the same id.
        if (javaClass != other?.javaClass) return false
        other as Patient
        return id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * Returns 0 because nothing written to the parcel is a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes id, the two names, the date as a Serializable and sex by enum name. Every later
     * nullable field follows the pattern 0 for null or 1 then data, so two addresses are written
     * as 1, 2, then two address records.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeSerializable(dateOfBirth)
        parcel.writeString(sex.name)

        if (emergencyContact == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            // The nested object writes its fields inline, so the reader must consume them right
            // after the marker with the matching CREATOR.
            emergencyContact.writeToParcel(parcel, flags)
        }

        if (addresses == null) parcel.writeInt(0)
        else{
            parcel.writeInt(1)
            // The `!!` is needed because addresses is a mutable property, which Kotlin will not
            // smart-cast after the null check.
            parcel.writeInt(addresses!!.size)
            for (address in addresses!!) {
                address.writeToParcel(parcel, flags )
            }
        }

        if (emergencyContacts == null) parcel.writeInt(0)
        else{
            parcel.writeInt(1)
            parcel.writeInt(emergencyContacts!!.size)
            for (contact in emergencyContacts!!) {
                contact.writeToParcel(parcel, flags )
            }
        }

        if (payerProviderLinksByProvider == null) parcel.writeInt(0)
        else{
            parcel.writeInt(1)
            parcel.writeInt(payerProviderLinksByProvider.size)
            for (link in payerProviderLinksByProvider) {
                link.writeToParcel(parcel, flags )
            }
        }

        if (recipientProviderLinks == null) parcel.writeInt(0)
        else{
            parcel.writeInt(1)
            parcel.writeInt(recipientProviderLinks.size)
            for (link in recipientProviderLinks) {
                link.writeToParcel(parcel, flags )
            }
        }


        if (noSignatureReasonConfig == null) parcel.writeInt(0)
        else{
            parcel.writeInt(1)
            noSignatureReasonConfig.writeToParcel(parcel, flags )
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Patient> {
            override fun createFromParcel(parcel: Parcel): Patient {
                // The `!!` throws if the string is null; writeToParcel always writes non-null
                // values for these three fields.
                val id = parcel.readString()!!
                val firstName = parcel.readString()!!
                val lastName = parcel.readString()!!
                // The cast keeps null, matching a patient whose dateOfBirth was null when written.
                val dateOfBirth = parcel.readSerializable() as Date?
                val sex = Sex.valueOf(parcel.readString()!!)

                // Each read here must mirror the matching write in writeToParcel, in the same
                // order, or every later field is read from the wrong position.
                val emergencyContact = if(parcel.readInt() == 0)  null
                else EmergencyContact.CREATOR.createFromParcel(parcel)

                val addresses = if(parcel.readInt() == 0)  null
                else{
                    val size = parcel.readInt()
                    // MutableList calls the lambda once per index in order, so the records are
                    // consumed from the parcel one after another.
                    MutableList(size) {
                        Address.CREATOR.createFromParcel(parcel)
                    }
                }

                val emergencyContacts = if(parcel.readInt() == 0)  null
                else{
                    val size = parcel.readInt()
                    MutableList(size) {
                        EmergencyContact.CREATOR.createFromParcel(parcel)
                    }
                }

                val payerProviderLinksByProvider = if(parcel.readInt() == 0)  null
                else{
                    val size = parcel.readInt()
                    MutableList(size) {
                        PayerProviderLinkByProvider.CREATOR.createFromParcel(parcel)
                    }
                }

                val recipientProviderLinks = if(parcel.readInt() == 0)  null
                else{
                    val size = parcel.readInt()
                    MutableList(size) {
                        RecipientProviderLink.CREATOR.createFromParcel(parcel)
                    }
                }


                // Reads the last marker, matching the noSignatureReasonConfig block written last.
                val recipientDefaultNoSignature = if(parcel.readInt() == 0)  null
                else RecipientDefaultNoSignature.CREATOR.createFromParcel(parcel)

                return Patient(
                    id,
                    firstName,
                    lastName,
                    dateOfBirth,
                    sex,
                    emergencyContact,
                    addresses,
                    emergencyContacts,
                    payerProviderLinksByProvider,
                    recipientProviderLinks,
                    recipientDefaultNoSignature
                )
            }

            // Android uses this to create typed arrays when it unparcels a Patient array; every
            // slot starts as null.
            override fun newArray(size: Int): Array<Patient?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Produces the same fields as the JsonHelper constructor, leaving addresses and
         * emergencyContacts null.
         */
        val PARSER = { helper: JsonHelper ->
            Patient(
                id = helper.readString("id"),
                firstName = helper.readString("firstName"),
                lastName = helper.readString("lastName"),
                dateOfBirth = helper.readDate("dateOfBirth", EvvDateUtils.BIRTH_DAY_FORMATTER),
                sex = Sex.parse(helper.readString("gender")),
                emergencyContact = helper.readObject(EmergencyContact.PARSER, "emergencyContact"),
                payerProviderLinksByProvider = helper.readList(PayerProviderLinkByProvider.PARSER, "payerProviderLinksByProvider"),
                recipientProviderLinks = helper.readList(RecipientProviderLink.PARSER, "recipientProviderLinks"),
                noSignatureReasonConfig = helper.readObject(RecipientDefaultNoSignature.PARSER, "recipientDefaultNoSignatureReason")
            )
        }

        /**
         * Same as PARSER but also reads the addresses and emergencyContacts lists. For example, a
         * response with two entries under addresses yields a patient whose addresses has two items
         * without calling fetchAddresses.
         */
        val DETAIL = { helper: JsonHelper ->
            Patient(
                id = helper.readString("id"),
                firstName = helper.readString("firstName"),
                lastName = helper.readString("lastName"),
                dateOfBirth = helper.readDate("dateOfBirth", EvvDateUtils.BIRTH_DAY_FORMATTER),
                sex = Sex.parse(helper.readString("gender")),
                emergencyContact = helper.readObject(EmergencyContact.PARSER, "emergencyContact"),
                addresses = helper.readList(Address.PARSER, "addresses"),
                emergencyContacts = helper.readList(EmergencyContact.PARSER, "emergencyContacts"),
                payerProviderLinksByProvider = helper.readList(PayerProviderLinkByProvider.PARSER, "payerProviderLinksByProvider"),
                recipientProviderLinks = helper.readList(RecipientProviderLink.PARSER, "recipientProviderLinks"),
                noSignatureReasonConfig = helper.readObject(RecipientDefaultNoSignature.PARSER, "recipientDefaultNoSignatureReason")
            )
        }

        /**
         * Built from PARSER rather than DETAIL under the key recipients, so patients obtained
         * through it carry no addresses or emergencyContacts.
         */
        val LIST_PARSER = ListResult.createParser(PARSER, "recipients");
    }




}
