/*
 * Sends a GraphQL query that looks up users by one required username and turns the JSON reply into
 * typed objects. A caller builds the query with the constructor or Builder, which wraps the name
 * in Variables. composeRequestBody hands this object to OperationRequestBodyComposer, which reads
 * the document, the name and the variables' marshaller. On the way back, parse feeds the reply
 * through SimpleOperationResponseParser, which calls responseFieldMapper, so Data.DataMapper reads
 * the users list and User2.UserMapper reads each entry. Each $responseFields array is indexed by
 * position in both its marshaller and its mapper, so all three must change together.
 */
package it.welnolia;

import app.model.FieldType;

import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ScalarTypeAdapters;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer;
import com.apollographql.apollo.api.internal.QueryDocumentMinifier;
import com.apollographql.apollo.api.internal.ResponseFieldMapper;
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller;
import com.apollographql.apollo.api.internal.ResponseReader;
import com.apollographql.apollo.api.internal.ResponseWriter;
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser;
import com.apollographql.apollo.api.internal.UnmodifiableMapBuilder;
import com.apollographql.apollo.api.internal.Utils;

import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CheckUserLoginQuery implements Query<CheckUserLoginQuery.Data, CheckUserLoginQuery.Data, CheckUserLoginQuery.Variables> {
    /**
     * Opaque identifier handed out by operationId(); it is fixed text and does not vary with the
     * variables.
     */
    public static final String OPERATION_ID = "8cf86a393dadef225df273e9596e0b7535e4481a15fee13ec097d09967909d38";

    /**
     * Minified once, when the class loads. The document takes one non-null String argument and
     * selects seven fields per user, the same seven, in the same order, that User2.$responseFields
     * reads; editing one without the other makes the mapper look for fields the reply does not
     * carry.
     */
    public static final String QUERY_DOCUMENT = QueryDocumentMinifier.minify("query CheckUserLogin($username: String!) {\n  users(username: $username) {\n    __typename\n    id\n    firstName\n    lastName\n    username\n    email\n    role\n  }\n}");

    public static final OperationName OPERATION_NAME = new OperationName() {
        @Override public String name() {
            return "CheckUserLogin";
        }
    };

    private final Variables variables;

    /**
     * Rejects a null username here, so every instance carries a usable variable whether it came
     * from this constructor or from Builder.build.
     */
    public CheckUserLoginQuery(String username) {
        Utils.checkNotNull(username, "username == null");
        variables = new Variables(username);
    }

    @Override public String operationId() {
        return OPERATION_ID;
    }

    @Override public String queryDocument() {
        return QUERY_DOCUMENT;
    }

    /**
     * Returns its argument unchanged because this query's raw data type and wrapped type are both
     * Data.
     */
    @Override public Data wrapData(Data data) {
        return data;
    }

    @Override public Variables variables() {
        return variables;
    }

    /**
     * Hands out a fresh mapper on each call; its only field is a User2.UserMapper, which has no
     * fields of its own.
     */
    @Override public ResponseFieldMapper<Data> responseFieldMapper() {
        return new Data.DataMapper();
    }

    @Override public OperationName name() {
        return OPERATION_NAME;
    }

    /**
     * Passes both flags straight to the composer; the shorter overloads fix them to false for
     * automatic persisted queries and true for sending the document text.
     */
    @Override public ByteString composeRequestBody(boolean autoPersistQueries,
            boolean withQueryDocument, ScalarTypeAdapters scalarTypeAdapters) {
        return OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters);
    }

    public ByteString composeRequestBody(ScalarTypeAdapters scalarTypeAdapters) {
        return OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters);
    }

    /**
     * Every other parse overload ends here, either filling in ScalarTypeAdapters.DEFAULT or first
     * wrapping a ByteString in a Buffer.
     */
    public Response<Data> parse(BufferedSource source, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
        return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
    }

    /**
     * Uses the default ScalarTypeAdapters.DEFAULT; pass a ScalarTypeAdapters instead when custom scalar types must be
     * converted.
     */
    public ByteString composeRequestBody() {
        return OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT);
    }

    public Response<Data> parse(BufferedSource source) throws IOException {
        return parse(source, ScalarTypeAdapters.DEFAULT);
    }

    /**
     * Copies the whole body into a new okio Buffer before parsing, so the body is read once in
     * full.
     */
    public Response<Data> parse(ByteString body, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
        return parse(new Buffer().write(body), scalarTypeAdapters);
    }

    public Response<Data> parse(ByteString body) throws IOException {
        return parse(body, ScalarTypeAdapters.DEFAULT);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects the username step by step; the setter returns this so calls chain, and a later call
     * replaces the earlier value.
     */
    public static final class Builder {
        private String username;

        /**
         * Package-private, so code outside the package gets a Builder only through
         * CheckUserLoginQuery.builder().
         */
        Builder() {
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        /**
         * Fails on a missing username before construction, with the same message the constructor
         * gives, so a builder never produces a query without its variable.
         */
        public CheckUserLoginQuery build() {
            Utils.checkNotNull(username, "username == null");
            return new CheckUserLoginQuery(username);
        }
    }

    /**
     * Holds the single input in two forms: a field for username() and the marshaller, and a map
     * for valueMap(). Both are filled from the same constructor argument and nothing changes them
     * afterwards.
     */
    public static final class Variables extends Operation.Variables {
        private final String username;

        /**
         * LinkedHashMap keeps entries in insertion order; transient keeps the map out of Java
         * serialization.
         */
        private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

        Variables(String username) {
            this.username = username;
            this.valueMap.put("username", username);
        }

        public String username() {
            return username;
        }

        /**
         * A read-only view, so only the constructor ever fills the map.
         */
        @Override public Map<String, Object> valueMap() {
            return Collections.unmodifiableMap(valueMap);
        }

        @Override public InputFieldMarshaller marshaller() {
            return new InputFieldMarshaller() {
                @Override public void marshal(InputFieldWriter writer) throws IOException {
                    // The key must match the $username variable declared in QUERY_DOCUMENT and
                    // named in Data.$responseFields.
                    writer.writeString("username", username);
                }
            };
        }
    }

    /**
     * Root of the reply: one users list, which may be null because its field entry is marked
     * optional.
     */
    public static class Data implements Operation.Data {
        final List<User2> users;

        /**
         * Lazily filled caches; volatile makes a value written by one thread visible to the
         * others, and transient keeps them out of serialization.
         */
        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        /**
         * Describes the users field for both the reader and the writer: a list whose username
         * argument is taken from the variable of that name, with true meaning the field may be
         * null.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forList("users", "users", new UnmodifiableMapBuilder(1)
                        .put("username", new UnmodifiableMapBuilder(2)
                                .put("kind", "Variable")
                                .put("variableName", "username")
                                .build())
                        .build(), true, Collections.emptyList())
        };

        public Data(List<User2> users) {
            this.users = users;
        }

        public List<User2> users() {
            return this.users;
        }

        @Override
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    // Each user is written by its own marshaller, so list items come out in the
                    // field order of User2.$responseFields.
                    writer.writeList($responseFields[0], users, new ResponseWriter.ListWriter() {
                        @Override
                        public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
                            for (User2 $item : (List<User2>)items) {
                                listItemWriter.writeObject($item.marshaller());
                            }
                        }
                    });
                }
            };
        }

        @Override
        public String toString() {
            // Built on the first call and reused afterwards; threads racing here each compute the
            // text from the same fields.
            if ($toString == null) {
                $toString = "Data{"
                        + "users=" + users
                        + "}";
            }
            return $toString;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof Data) {
                Data that = (Data) o;
                // Compares only the users list, treating two null lists as equal.
                return ((this.users == null) ? (that.users == null) : this.users.equals(that.users));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Worked case: with users null, h goes from 1 to 1 * 1000003 = 1000003, then 1000003 ^
            // 0, so the hash is 1000003. $hashCode is stored before the volatile flag is set, so a
            // thread that sees the flag as true also sees the stored value.
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= (users == null) ? 0 : users.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class DataMapper implements ResponseFieldMapper<Data> {
            /**
             * Created once per DataMapper and reused for every list item.
             */
            final User2.UserMapper userFieldMapper = new User2.UserMapper();

            @Override
            public Data map(ResponseReader reader) {
                // The outer reader walks the list. For each item, readObject opens a nested reader
                // that UserMapper consumes field by field.
                final List<User2> users = (List<User2>) reader.readList($responseFields[0], new ResponseReader.ListReader<User2>() {
                    @Override
                    public User2 read(ResponseReader.ListItemReader reader) {
                        return reader.readObject(new ResponseReader.ObjectReader<User2>() {
                            @Override
                            public User2 read(ResponseReader reader) {
                                return userFieldMapper.map(reader);
                            }
                        });
                    }
                });
                return new Data(users);
            }
        }
    }

    /**
     * One user entry. __typename, id, username and email are required by the constructor and
     * marked non-optional (false) in $responseFields; firstName, lastName and role may be null and
     * are marked optional (true).
     */
    public static class User2 {
        final String __typename;

        final String id;

        final String firstName;

        final String lastName;

        final String username;

        final String email;

        final String role;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        /**
         * marshaller and UserMapper use these positions directly: 0 __typename, 1 id, 2 firstName,
         * 3 lastName, 4 username, 5 email, 6 role.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()),
                ResponseField.forCustomType("id", "id", null, false, FieldType.ID, Collections.emptyList()),
                ResponseField.forString("firstName", "firstName", null, true, Collections.emptyList()),
                ResponseField.forString("lastName", "lastName", null, true, Collections.emptyList()),
                ResponseField.forString("username", "username", null, false, Collections.emptyList()),
                ResponseField.forString("email", "email", null, false, Collections.emptyList()),
                ResponseField.forString("role", "role", null, true, Collections.emptyList())
        };

        /**
         * A null in a required field fails here with a message naming that field, so a reply
         * missing one of them yields no User2.
         */
        public User2(String __typename, String id, String firstName, String lastName, String username, String email, String role) {
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.id = Utils.checkNotNull(id, "id == null");
            this.firstName = firstName;
            this.lastName = lastName;
            this.username = Utils.checkNotNull(username, "username == null");
            this.email = Utils.checkNotNull(email, "email == null");
            this.role = role;
        }

        public String __typename() {
            return this.__typename;
        }

        public String id() {
            return this.id;
        }

        public String firstName() {
            return this.firstName;
        }

        public String lastName() {
            return this.lastName;
        }

        public String username() {
            return this.username;
        }

        public String email() {
            return this.email;
        }

        public String role() {
            return this.role;
        }

        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(ResponseWriter writer) {
                    writer.writeString($responseFields[0], __typename);
                    // id is an ID-typed field, so it goes through the custom-scalar writer with a
                    // cast to ResponseField.CustomTypeField; the forCustomType entry at index 1 must stay one.
                    writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], id);
                    writer.writeString($responseFields[2], firstName);
                    writer.writeString($responseFields[3], lastName);
                    writer.writeString($responseFields[4], username);
                    writer.writeString($responseFields[5], email);
                    writer.writeString($responseFields[6], role);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
                // The text starts with User, not User2, so log output does not match the class
                // name.
                $toString = "User{"
                        + "__typename=" + __typename + ", "
                        + "id=" + id + ", "
                        + "firstName=" + firstName + ", "
                        + "lastName=" + lastName + ", "
                        + "username=" + username + ", "
                        + "email=" + email + ", "
                        + "role=" + role
                        + "}";
            }
            return $toString;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof User2) {
                User2 that = (User2)o;
                // Required fields are compared directly because the constructor guarantees they
                // are not null; the three optional ones use null-safe comparisons.
                return this.__typename.equals(that.__typename)
                        && this.id.equals(that.id)
                        && ((this.firstName == null) ? (that.firstName == null) : this.firstName.equals(that.firstName))
                        && ((this.lastName == null) ? (that.lastName == null) : this.lastName.equals(that.lastName))
                        && this.username.equals(that.username)
                        && this.email.equals(that.email)
                        && ((this.role == null) ? (that.role == null) : this.role.equals(that.role));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Folds the seven fields in declaration order: multiply by 1000003, then XOR in the
            // next field's hash, using 0 for a null optional field. int arithmetic wraps on
            // overflow. Equal objects still get equal hashes because equals checks the same seven
            // fields.
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= __typename.hashCode();
                h *= 1000003;
                h ^= id.hashCode();
                h *= 1000003;
                h ^= (firstName == null) ? 0 : firstName.hashCode();
                h *= 1000003;
                h ^= (lastName == null) ? 0 : lastName.hashCode();
                h *= 1000003;
                h ^= username.hashCode();
                h *= 1000003;
                h ^= email.hashCode();
                h *= 1000003;
                h ^= (role == null) ? 0 : role.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class UserMapper implements ResponseFieldMapper<User2> {
            @Override
            public User2 map(ResponseReader reader) {
                final String __typename = reader.readString($responseFields[0]);
                // readCustomType returns an Object produced by the scalar adapters; this cast
                // assumes the adapter used for FieldType.ID yields a String.
                final String id = (String) reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
                final String firstName = reader.readString($responseFields[2]);
                final String lastName = reader.readString($responseFields[3]);
                final String username = reader.readString($responseFields[4]);
                final String email = reader.readString($responseFields[5]);
                final String role = reader.readString($responseFields[6]);
                // All seven reads finish before construction, so a missing required field is
                // reported by the constructor, not during reading.
                return new User2(__typename, id, firstName, lastName, username, email, role);
            }
        }
    }
}
