package com.nortetix.fm;

/**
 * Clipboard types that can be returned from
 * {@link com.nortetix.fm.FMClipUtils#getTypeForData(String)}.
 * <p />
 * <p>Each type carries its Mac clipboard format and its Windows clipboard format.</p>
 * 
 */
public enum ClipboardType
{
	Layout("dyn.agk8zuxnqm6", "49547"),
	Script("dyn.agk8zuxnxkq", "49670"),
	Step("dyn.agk8zuxnxnq", "49662"),
	CustomFunction("dyn.agk8zuxngm2", "???unknown???"),
    Field("dyn.agk8zuxngku", "49619"),
    BaseTable("dyn.agk8zuxnykk", "49633");

    private String macFormat;
    private String xpFm10Format;

    ClipboardType(String macClipboardFormat, String xpFm10Format)
	 {
	     this.macFormat = macClipboardFormat;
        this.xpFm10Format = xpFm10Format;
	 }

	public String getMacFormat()
	{
	    return macFormat;
	}

    public String getXpFm10Format()
    {
        return xpFm10Format;
    }

    /**
     * @param majorVersion the FileMaker major version (currently unused)
     * @return the clipboard format for the current platform
     */
    public String getRuntimeFormat(String majorVersion)
    {
        // majorVersion is ignored; only the platform decides between the Mac format and the
        // Windows format.
        return FMFileUtils.isMac ? getMacFormat() : getXpFm10Format();
    }
}
