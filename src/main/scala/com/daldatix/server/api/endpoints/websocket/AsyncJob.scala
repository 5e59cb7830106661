/*
 * Defines the JSON wire format for asynchronous jobs sent over a websocket, using spray-json.
 * Requests and responses share an envelope of `request_type`, `request_id` and `timestamp`, plus a
 * `data` or `response` payload. Reading an envelope dispatches on `request_type` and parses the
 * payload straight into the matching concrete class. Writing a payload adds a `"type"` tag to it.
 */
package com.daldatix.server.api.endpoints.websocket

import com.daldatix.apidata.json.JsonProtocol

import spray.json._

/**
 * These constants are the accepted `request_type` values; the envelope readers match on them as
 * stable identifiers.
 */
object AsyncJob {
  /* Request types */
  val ASYNC_JOB_TEST_INTERROGATION = "test_interrogation"
  val ASYNC_JOB_KEEP_ALIVE = "keep_alive"
}

/* Common */
trait AsyncJobInfo {
  val requestType: String
  val requestId: String
  val timestamp: Long
}

/* Request specific */
sealed trait AsyncJobData extends Product
case class AsyncTestInterrogationJob(deviceName: String, deviceIp: String) extends AsyncJobData
case object AsyncKeepAliveJob extends AsyncJobData

/* Response specific */
sealed trait AsyncJobStatus
/**
 * This is a plain object rather than a case object, so it has no `productPrefix`; the status
 * format below spells out its tag by hand.
 */
object AsyncJobSuccessResponse extends AsyncJobStatus
case class AsyncJobFailureResponse(message: String) extends AsyncJobStatus

case class AsyncJobRequest(requestType: String, requestId: String, timestamp: Long, data: AsyncJobData)
  extends AsyncJobInfo
case class AsyncJobResponse(requestType: String, requestId: String, timestamp: Long, response: AsyncJobStatus)
  extends AsyncJobInfo

trait AsyncJobProtocol extends JsonProtocol {
  import AsyncJob._

  /* Request specific */
  // format: OFF
  implicit val asyncTestInterrogationJobFormat: RootJsonFormat[AsyncTestInterrogationJob] = jsonFormat2(AsyncTestInterrogationJob)
  // format: ON
  implicit val asyncJobDataFormat = new RootJsonFormat[AsyncJobData] {
    // The extra `"type"` field is harmless to `jsonFormat2`, which reads only the fields it names.
    def read(json: JsValue) = json.asJsObject.getFields("type") match {
      case Seq(JsString("AsyncTestInterrogationJob")) => json.convertTo[AsyncTestInterrogationJob]
    }

    def write(obj: AsyncJobData) = {
      val json: JsObject = obj match {
        case o: AsyncTestInterrogationJob => o.toJson.asJsObject
        case AsyncKeepAliveJob => JsObject()
      }

      // The tag is the class name taken from `productPrefix`, and it is added last so it overrides
      // any field with the same name. For example, the keep-alive job is written as
      // `{"type":"AsyncKeepAliveJob"}`.
      JsObject(json.fields + ("type" -> JsString(obj.productPrefix)))
    }
  }

  /* Response specific */
  // format: OFF
  implicit val asyncJobFailureResponseFormat: RootJsonFormat[AsyncJobFailureResponse] = jsonFormat1(AsyncJobFailureResponse)
  // format: ON
  implicit val asyncJobStatusFormat = new RootJsonFormat[AsyncJobStatus] {
    def read(json: JsValue) = json.asJsObject.getFields("type") match {
      case Seq(JsString("AsyncJobSuccessResponse")) => AsyncJobSuccessResponse
      case Seq(JsString("AsyncJobFailureResponse")) => json.convertTo[AsyncJobFailureResponse]
    }

    def write(obj: AsyncJobStatus) = {
      // A hard-coded tag is needed here because `AsyncJobSuccessResponse` lacks `productPrefix`.
      val responseType = obj match {
        case AsyncJobSuccessResponse => "AsyncJobSuccessResponse"
        case _:AsyncJobFailureResponse => "AsyncJobFailureResponse"
      }

      val additionalFields: Map[String, JsValue] = obj match {
        case AsyncJobSuccessResponse => Map()
        case o: AsyncJobFailureResponse => o.toJson.asJsObject.fields
      }

      // For example, `AsyncJobFailureResponse("timeout")` becomes
      // `{"message":"timeout","type":"AsyncJobFailureResponse"}`, and success becomes
      // `{"type":"AsyncJobSuccessResponse"}`.
      JsObject(additionalFields + ("type" -> JsString(responseType)))
    }
  }

  /* Common */
  implicit val asyncJobRequestFormat = new RootJsonFormat[AsyncJobRequest] {
    def read(json: JsValue) =
      // The envelope's `request_type` decides the payload class, so the `"type"` tag inside `data`
      // is never consulted here. Accessing `fields(...)` throws if `request_type` is absent.
      json.asJsObject().fields("request_type") match {
        case JsString(ASYNC_JOB_TEST_INTERROGATION) =>
          json.asJsObject.getFields("request_id", "timestamp", "data") match {
            case Seq(JsString(requestId), JsNumber(timestamp), data) =>
              // Calling `longValue` drops any fraction, so a timestamp of 1.9 is stored as 1.
              AsyncJobRequest(ASYNC_JOB_TEST_INTERROGATION, requestId, timestamp.longValue(), data.convertTo[AsyncTestInterrogationJob])
            case _ => throw DeserializationException("Deserialization failed. Expecting fields: 'request_id', 'timestamp' and 'data'")
          }

        case JsString(ASYNC_JOB_KEEP_ALIVE) =>
          json.asJsObject.getFields("request_id", "timestamp") match {
            case Seq(JsString(requestId), JsNumber(timestamp)) =>
              // A keep-alive needs no payload, so any `data` field is ignored and the shared
              // `AsyncKeepAliveJob` object is used.
              AsyncJobRequest(ASYNC_JOB_KEEP_ALIVE, requestId, timestamp.longValue(), AsyncKeepAliveJob)
            case _ => throw DeserializationException("Deserialization failed. Expecting fields: 'request_id' and 'timestamp'")
          }

        case JsString(other) => throw DeserializationException(s"'request_type' $other is not supported")
      }
    // Writing is not checked against the readers: any `requestType` string is emitted as given.
    def write(obj: AsyncJobRequest) = JsObject(
      "request_type" -> JsString(obj.requestType),
      "request_id" -> JsString(obj.requestId),
      "timestamp" -> JsNumber(obj.timestamp),
      "data" -> obj.data.toJson
    )
  }

  implicit val asyncJobResponseFormat = new RootJsonFormat[AsyncJobResponse] {
    def read(json: JsValue) =
      // Only test-interrogation responses are readable; a keep-alive `request_type` falls to the
      // unsupported case.
      json.asJsObject().fields("request_type") match {
        case JsString(ASYNC_JOB_TEST_INTERROGATION) =>
          json.asJsObject.getFields("request_id", "timestamp", "response") match {
            case Seq(JsString(requestId), JsNumber(timestamp), response) =>
              AsyncJobResponse(ASYNC_JOB_TEST_INTERROGATION, requestId, timestamp.longValue(), response.convertTo[AsyncJobStatus])
            case _ => throw DeserializationException("Deserialization failed. Expecting fields: 'request_id', 'timestamp' and 'response'")
          }

        case JsString(other) => throw DeserializationException(s"'request_type' $other is not supported")
      }
    def write(obj: AsyncJobResponse) = JsObject(
      "request_type" -> JsString(obj.requestType),
      "request_id" -> JsString(obj.requestId),
      "timestamp" -> JsNumber(obj.timestamp),
      "response" -> obj.response.toJson
    )
  }
}

/**
 * This companion instance lets callers import the implicit formats instead of mixing in the trait.
 */
object AsyncJobProtocol extends AsyncJobProtocol
