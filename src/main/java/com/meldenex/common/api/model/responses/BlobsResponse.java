/*
 * Carries raw downloaded bytes in a public field, null until assigned.
 */
package com.meldenex.common.api.model.responses;

public class BlobsResponse extends ResponseBase {

  public byte[] blobData;
}
