/*
 * Abstract verticle test base whose web client host is null and port 0.
 */
package com.landabex.bezeq.cloud.library.commons.components.tests;

public abstract class RTVerticleTest extends BaseVerticleTest {

  @Override
  protected String webClientHost() {
    return null;
  }

  @Override
  protected int webClientPort() {
    return 0;
  }
}
