/*
 * Custom GraphQL scalars the client knows, each giving its schema type name and the Java class its
 * values map to: Date and JSON map to plain Object, and ID maps to String.
 */
package app.model;

import com.apollographql.apollo.api.ScalarType;

public enum FieldType implements ScalarType {
  DATE {

    @Override
    public String typeName() {
      return "Date";
    }

    @Override
    public String className() {
      return "java.lang.Object";
    }
  },

  ID {

    @Override
    public String typeName() {
      return "ID";
    }

    @Override
    public String className() {
      return "java.lang.String";
    }
  },

  JSON {

    @Override
    public String typeName() {
      return "JSON";
    }

    @Override
    public String className() {
      return "java.lang.Object";
    }
  }
}
