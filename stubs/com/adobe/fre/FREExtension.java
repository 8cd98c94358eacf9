// Stand-in for the Adobe AIR runtime's Java API, which no registry serves: only what this project calls.
package com.adobe.fre;

public interface FREExtension
{
	void initialize();

	FREContext createContext(String pExtensionId);

	void dispose();
}
