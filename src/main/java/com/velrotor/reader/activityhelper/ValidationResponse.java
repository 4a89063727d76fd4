package com.velrotor.reader.activityhelper;

/**
 * The outcome of a user validation: access granted or not, a message to show, the ad content id
 * given by the server and, when the check itself failed, why.
 */
public class ValidationResponse {

  /**
   * NONE means the check itself ran and the answer was read. The other values name the stage that
   * failed: reaching the server, reading the answer, or parsing its JSON.
   */
  public enum ValidationStatus {
    NONE, NETWORK_ERROR, IO_ERROR, JSON_ERROR
  }

  private final boolean valid;
  private final String message;
  private final String adContentId;
  private final ValidationStatus status;

  public ValidationResponse(final boolean valid, final String message, final String adContentId, final ValidationStatus status) {
    this.valid = valid;
    this.message = message;
    this.adContentId = adContentId;
    this.status = status;
  }

  public boolean isValid() {
    return valid;
  }

  public String getMessage() {
    return message;
  }

  /**
   * Prints every field as it is, including a null message or ad content id.
   */
  @Override
  public String toString() {
    return "ValidationResponse{valid=" + valid + ", message='" + message + "', adContentId=" + adContentId + ", status=" + status + "}";
  }
}
