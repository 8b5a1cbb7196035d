/*
 * Stand-in for the "iconv" library that zbar's own build ships and ScanView loads. The zbar
 * replacement in stubs/net/sourceforge/zbar decodes in Java, so this library holds nothing.
 */
typedef int iconv_standin;
