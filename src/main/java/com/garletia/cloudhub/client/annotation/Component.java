package com.garletia.cloudhub.client.annotation;

/**
 * The programs that call this library.
 */
public enum Component {
	STUDIO, DEPLOY_MAVEN_PLUGIN
}
