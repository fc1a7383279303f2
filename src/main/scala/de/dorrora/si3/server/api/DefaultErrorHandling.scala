/*
 * Converts any throwable raised while serving a request into a ServerException, logging it once
 * with the caller's meta text appended for context.
 */
package de.dorrora.si3.server.api

import de.dorrora.si3.common.{Errors, Logging, ServerException}

/**
 * A central error handling that maps unexpected Throwables/Exceptions to appropriate ServerExceptions.
 */
object DefaultErrorHandling extends Logging {

  def apply(t: Throwable, meta: String): ServerException = {
    t match {
      case s: ServerException => {
        // Known codes log a short message without passing the exception, so no stack trace; any
        // other code logs the exception itself.
        s.code match {
          case Errors.SessionNotFound => logger.error("Session '{}' not found. {}", s.message, meta)
          case Errors.ObjectAlreadyExists => logger.error("Object '{}' already exists. {}", s.message, meta)
          case Errors.ObjectNotFound => logger.error("Object '{}' not found. {}", s.message, meta)
          case Errors.ObjectWasDeleted => logger.error("{}. {}", s.message, meta)
          case Errors.ServiceBlocked => logger.error("Service is blocked. {}", meta)
          case _ => logger.error("Exception during request " + meta, s)
        }
        
        // ServerExceptions are returned unchanged, so their original code reaches the caller.
        s
      }
      case _ => {
        logger.error("Unexpected exception during request " + meta + ". This should not normally happen!", t)
        // Any other throwable is wrapped as UnexpectedServerError, keeping its message and cause.
        new ServerException(Errors.UnexpectedServerError, t.getMessage, t, true)
      }
    }
  }
}
