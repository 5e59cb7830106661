/*
 * Serves read-only HTTP GET endpoints under the aggregated_issues path: one lists the issues for a
 * comma-separated set of ids, and one fetches a single issue by its id. Each route runs the
 * service call inside a Future on the implicit ExecutionContext and waits on it with onSuccess. It
 * then marshals the result to JSON with the mixed-in protocol's issue format.
 */
package com.daldatix.server.api.endpoints.aggregatedIssue

import akka.http.scaladsl.marshalling.{Marshaller, ToResponseMarshallable}
import akka.http.scaladsl.model.{HttpResponse, StatusCodes}
import akka.http.scaladsl.server.{Directives, Route}
import com.daldatix.apidata.issue.AggregatedIssue
import com.daldatix.server.aggregatedissues.AggregatedIssueService
import com.daldatix.server.api.endpoints.aggregatedIssue.AggregatedIssueApiV1.AGGREGATED_ISSUES_PREFIX
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.rest.RestApi
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.{ExecutionContext, Future}

class AggregatedIssueApiV1(aggregatedIssueService: AggregatedIssueService, val metricMeasurer: MetricMeasurer)
    extends RestApi
    with Directives
    with StrictLogging
    with AggregatedIssueJsonProtocol {

  override def routes(implicit ec: ExecutionContext): Route = pathPrefix(AGGREGATED_ISSUES_PREFIX) {
    // The list route is tried first and matches only the bare prefix, so a path with an id segment
    // falls through to the by-id route.
    findAllAggregatedIssuesRoute ~ findAggregatedIssueByIdRoute
  }

  def findAllAggregatedIssuesRoute(implicit ec: ExecutionContext): Route = pathEndOrSingleSlash {
    get {
      parameters('ids.as[String] ? "") { ids =>
        // ids is a comma separated list; empty entries are dropped
        val issuesFuture: Future[Seq[AggregatedIssue]] =
          // For example, "a,,b,a" splits into a, "", b, a; the set drops the repeated a and the
          // filter drops the empty entry, giving {a, b}. A missing parameter defaults to "" and
          // yields an empty set.
          Future(aggregatedIssueService.findAggregatedIssues(ids.split(",").toSet.filter(_.nonEmpty)))
        onSuccess(issuesFuture) { issues =>
          complete(
            ToResponseMarshallable(issues)(
              Marshaller.liftMarshaller(sprayJsonMarshaller(seqFormat(ApiAggregatedIssueJsonFormat)))))
        }
      }
    }
  }

  def findAggregatedIssueByIdRoute(implicit ec: ExecutionContext): Route = pathPrefix(Segment) {
    aggregatedIssueId =>
      pathEndOrSingleSlash {
        get {
          val issueFuture: Future[Option[AggregatedIssue]] =
            Future(aggregatedIssueService.findById(aggregatedIssueId))
          onSuccess(issueFuture) {
            case Some(issue) =>
              complete(
                ToResponseMarshallable(issue)(
                  Marshaller.liftMarshaller(sprayJsonMarshaller(ApiAggregatedIssueJsonFormat))))
            // An unknown id answers 404 with an empty body instead of failing the request.
            case None => complete(HttpResponse(StatusCodes.NotFound))
          }
        }
      }
  }
}

object AggregatedIssueApiV1 {
  val AGGREGATED_ISSUES_PREFIX = "aggregated_issues"
}
