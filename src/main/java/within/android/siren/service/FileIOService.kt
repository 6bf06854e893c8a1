/*
 * Provides file helpers that log failures instead of throwing: creating a directory tree, reading
 * a file as text, and writing contents only when the target file is new or empty.
 */
package within.android.siren.service

import java.io.File
import java.io.PrintWriter

import within.android.siren.SirenLogger

object FileIOService {

    fun CreateDirectory(path:String):Boolean {
        return if (File(path).exists() == false) {
            try {
                // mkdirs returns false rather than throwing when the directories cannot be made.
                File(path).mkdirs()
            } catch (e: Exception) {
                SirenLogger.logError("SIREN: ERROR when saving file: $path", e)
                false
            }
        }else{
            true
        }
    }

    fun LoadFile(path: String, filename:String): String {
        try {
            var outFile = File(path, filename)
            if(outFile.exists() == true) {
                return outFile.readText()
            }
        }catch (e: Exception) {
            SirenLogger.logError("ERROR when loading file: $path", e)
        }
        // A missing file and a read error both give an empty string, so callers cannot tell them
        // from an empty file.
        return ""
    }

    fun SaveFileContentsIfEmpty(contents:String, path:String, filename: String){
        CreateDirectory(path)
        try{
            var outFile = File(path, filename)
            // createNewFile does nothing to an existing file, so the length check decides whether
            // to write, and existing content is never overwritten.
            outFile.createNewFile()
            if(outFile.length() == 0.toLong()) {
                PrintWriter(outFile
                        .absoluteFile).use { out -> out.print(contents) }
            }
        }catch (e:Exception){
            // The cache file could not be created or written.
            SirenLogger.log(e::class.java.name + ": Error locking withinId file cache.")
        }
    }


}
