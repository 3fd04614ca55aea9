package com.landabex.bezeq.cloud.library.commons.components;

/**
 * @Description Base Callback interface that contains to methods; 
 * one is for success deployment and the other is to failure deployment.
 */
public interface IServiceDeployCallback {
    /**
     * Success receives the deployment id; the error method receives the failure cause.
     */
    public void serviceDidDeployed(String deploymentId);
    public void serviceDeployError(Throwable error);
}
