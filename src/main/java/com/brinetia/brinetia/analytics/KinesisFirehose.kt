package com.brinetia.brinetia.analytics

import android.os.AsyncTask
import android.os.Bundle
import com.amazonaws.AmazonClientException
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.UserStateDetails
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisFirehoseRecorder
import com.amazonaws.regions.Regions
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.listeners.AppLifecycleListener
import com.brinetia.brinetia.receivers.AlarmReceiver
import com.brinetia.brinetia.user.UserManager

object KinesisFirehose
{
    // Kinesis Firehose Constants
    private var STREAM_NAME = "brinetia_android"
    private var REGION = Regions.US_WEST_2
    private const val TS = "TS"
    private const val UID = "UID"
    private const val EMPTY_BUNDLE_STRING = "empty"

    // KinesisFirehoseRecorder reference.
    private var firehoseRecorder: KinesisFirehoseRecorder? = null

    // Start up variables
    private var startUpEventBuffer: MutableList<Event>? = mutableListOf()
    private var startUpEventsSent = false

    class Event(
        val name: String? = "",
        private val eventParams: Bundle? = Bundle(),
        private val userProperties: Bundle? = Bundle()
    )
    {
        private fun serializeBundle(bundle: Bundle): String
        {
            return bundle.keySet().joinToString(", ", "{", "}") {
                key ->
                val value: Any? = bundle.get(key)
                // Numbers are written unquoted. Every other value (null as "null") goes through toString() and is
                // quoted, with embedded backslashes, double quotes, tabs and line breaks escaped.
                if (value is Number)
                {
                    "\"" + key + "\": " + value
                }
                else
                {
                    "\"" + key + "\": \"" + value.toString()
                        .replace("\\", "\\\\")
                        .replace("\"", "\\\"")
                        .replace("\n", "\\n")
                        .replace("\r", "\\r")
                        .replace("\t", "\\t") + "\""
                }
            }
        }

        fun serialize(): String
        {
            // A null bundle is written as the bare text empty, not as a JSON object.
            val eventParamsString = if (this.eventParams == null) EMPTY_BUNDLE_STRING else serializeBundle(this.eventParams)
            val userProperties = if (this.userProperties == null) EMPTY_BUNDLE_STRING else serializeBundle(this.userProperties)
            // E.g. name "OPEN", params {a=1}, user {UID=x} gives {"event": "OPEN", "user": {"UID":
            // "x"}, "params": {"a": 1}}.
            val eventStr = "{" +
                    "\"event\": \"" + this.name + "\", " +
                    "\"user\": " + userProperties + ", " +
                    "\"params\": " + eventParamsString +
                    "}"

            return eventStr
        }
    }

    class SubmitRecords : AsyncTask<Void, Void, String>()
    {
        override fun doInBackground(vararg params: Void): String?
        {
            try
            {
                // Submission does network I/O, so it runs off the main thread. Client failures are
                // logged as an analytics event instead of propagating.
                firehoseRecorder?.submitAllRecords()
            }
            catch (exception: AmazonClientException)
            {
                val args = Bundle()
                args.putString("exception", exception.toString())
                Analytics.logEvent("SUBMIT_ALL_EXCEPTION", args)
            }

            return "Done"
        }
    }

    init
    {
        // Have to init the aws sdk
        val mobileClient = AWSMobileClient.getInstance()
        val appContext = AppManager.getAppContext()

        appContext?.let {
            context ->
            mobileClient.initialize(context, object : Callback<UserStateDetails> {
                override fun onResult(userStateDetails: UserStateDetails)
                {
                    // The recorder exists only after AWS client init succeeds. Until then,
                    // sendFirehoseEvent buffers events. If there is no app context or init fails,
                    // they stay buffered.
                    firehoseRecorder = KinesisFirehoseRecorder(context.cacheDir, REGION, AWSMobileClient.getInstance())
                }

                override fun onError(exception: Exception)
                {
                    val args = Bundle()
                    args.putString("exception", exception.toString())
                    Analytics.logEvent("CREDENTIALS_EXCEPTION", args)
                }
            })
        }

        AppLifecycleListener.addOnBackgroundCallback {
            // Flush saved records whenever the app goes to the background.
            SubmitRecords().execute()
        }

        // Submit the saved records every five minutes
        AppManager.getAppContext()?.let {
            // 300000 ms is five minutes.
            AlarmReceiver().setAlarmRepeating(
                it,
                18,
                300000L
            )
        }
    }

    private fun sendEvent(recorder: KinesisFirehoseRecorder, rawEvent: Event?)
    {
        rawEvent?.let {
            event ->
            recorder.saveRecord(event.serialize(), STREAM_NAME)
        }
    }

    /**
     * This function is called by [sendFirehoseEvent] once the firehoseRecorder is set. It sends
     * all the start up events that were buffered prior to the recorder being set. Then it deletes the
     * start up event buffer.
     */
    private fun sendStartUpEvents(recorder: KinesisFirehoseRecorder)
    {
        // Guard so the buffer is flushed only once. After that the buffer is null, and new events
        // go straight to the recorder.
        if (startUpEventsSent)
            return

        // Send the start up events
        startUpEventBuffer?.forEach {
            event ->
            sendEvent(recorder, event)
        }

        // Free the memory used by the start up events
        startUpEventBuffer = null
        startUpEventsSent = true
    }

    /**
     * This function sends custom events to Kinesis Firehose. If the firehoseRecorder has not been
     * set, then it buffers the incoming events. Once the firehoseRecorder has been set, then
     * it sends all the start up events then sends the new events.
     */
    fun sendFirehoseEvent(name: String?, eventParams: Bundle?)
    {
        // With no local user, UID is stored as null.
        val user = UserManager.localUser()

        // Get user properties and add user id and timestamp
        val userProperties = Analytics.getUserProperties(user)
        userProperties.putString(UID, user?.uid)
        userProperties.putLong(TS, System.currentTimeMillis())

        val event = Event(name, eventParams, userProperties)

        // Copy the field to a local so the null check smart-casts. The field is a mutable var that
        // is assigned later from the AWS init callback.
        val firehoseRecorder = this.firehoseRecorder
        if (firehoseRecorder != null)
        {
            // The recorder is set. So we can send all the cached start up events.
            sendStartUpEvents(firehoseRecorder)

            // Then send the new event
            sendEvent(firehoseRecorder, event)
        }
        else
        {
            // The recorder has not been set, so we can't send the event yet. Simply buffer the
            // incoming event
            startUpEventBuffer?.let {
                eventBuffer ->
                eventBuffer.add(eventBuffer.size, event)
            }
        }
    }
}
