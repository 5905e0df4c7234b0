package com.garletia.ch.rest.model;

import java.util.Objects;

/**
 * The settings of an application that an update may change. Two infos are equal when their
 * settings are, so an update that changes nothing can be left unsent.
 */
public class ApplicationUpdateInfo {

	private String muleVersion;

	public ApplicationUpdateInfo() {
	}

	public ApplicationUpdateInfo(Application application) {
		this.muleVersion = application.getMuleVersion();
	}

	public String getMuleVersion() {
		return muleVersion;
	}

	public void setMuleVersion(String muleVersion) {
		this.muleVersion = muleVersion;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ApplicationUpdateInfo)) {
			return false;
		}
		return Objects.equals(muleVersion, ((ApplicationUpdateInfo) obj).muleVersion);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(muleVersion);
	}
}
