// Small stand-in for the image output API, which no registry serves: what hands out an image's bytes.
package com.image.output.api;

public interface ImageProducer
{
	byte[] getBytes();
}
