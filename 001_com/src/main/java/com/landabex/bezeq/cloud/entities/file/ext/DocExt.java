/*
 * Class with no fields or methods beyond its no-argument constructor.
 */
package com.landabex.bezeq.cloud.entities.file.ext;

public class DocExt {


    public DocExt() {

    }
}
