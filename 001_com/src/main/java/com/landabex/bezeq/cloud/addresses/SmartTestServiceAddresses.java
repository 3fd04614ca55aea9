/*
 * Declares no constants, so the smart-test address set is empty.
 */
package com.landabex.bezeq.cloud.addresses;

public interface SmartTestServiceAddresses {
}
