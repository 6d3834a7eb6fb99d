/*
 * Stand-in for com.nostra13.universalimageloader.core.assist.FailReason (Universal Image Loader):
 * why a load failed.
 */
package com.nostra13.universalimageloader.core.assist;

public enum FailReason {
	/** The image could not be read (network, file or disc cache). */
	IO_ERROR,
	/** The data read is not an image Android can decode. */
	DECODING_ERROR,
	/** Not enough memory to decode the image. */
	OUT_OF_MEMORY
}
