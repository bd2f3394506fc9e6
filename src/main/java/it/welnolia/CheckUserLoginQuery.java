package it.welnolia;

import app.model.FieldType;

import cb.g_2;
import cb.h_2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import r1.l_2;
import r1.m_2;
import r1.n_2;
import r1.o_2;
import r1.p_2;
import r1.r_2;

import t1.f_2;
import t1.k_2;
import t1.q_2;
import t1.s_2;
import t1.t_2;

public final class CheckUserLoginQuery implements n_2<CheckUserLoginQuery.Data, CheckUserLoginQuery.Data, CheckUserLoginQuery.Variables> {
    /**
     * Identifies this exact operation text; if QUERY_DOCUMENT changes, this value must change with
     * it or a server matching by id will run a different query.
     */
    public static final String OPERATION_ID = "8cf86a393dadef225df273e9596e0b7535e4481a15fee13ec097d09967909d38";

    /**
     * The variable name "$username" here must match the key written by Variables and the
     * "variableName" argument in Data.$responseFields, or the server sees no value for it.
     */
    public static final String QUERY_DOCUMENT = k_2.a("query CheckUserLogin($username: String!) {\n  users(username: $username) {\n    __typename\n    id\n    firstName\n    lastName\n    username\n    email\n    role\n  }\n}");

    public static final m_2 OPERATION_NAME = new m_2() {
        @Override public String name() {
            return "CheckUserLogin";
        }
    };

    private final Variables variables;

    /**
     * A null username is rejected here, so every Variables instance holds a non-null username.
     */
    public CheckUserLoginQuery(String username) {
        t_2.b(username, "username == null");
        variables = new Variables(username);
    }

    @Override public String operationId() {
        return OPERATION_ID;
    }

    @Override public String queryDocument() {
        return QUERY_DOCUMENT;
    }

    @Override public Data wrapData(Data data) {
        return data;
    }

    @Override public Variables variables() {
        return variables;
    }

    @Override public t1.m_2<Data> responseFieldMapper() {
        return new Data.DataMapper();
    }

    @Override public m_2 name() {
        return OPERATION_NAME;
    }

    /**
     * autoPersistQueries and withQueryDocument decide whether the body carries the id, the full
     * document, or both; the overloads below fix them to false and true, so they always send the
     * full document.
     */
    @Override public h_2 composeRequestBody(boolean autoPersistQueries,
            boolean withQueryDocument, r_2 scalarTypeAdapters) {
        return t1.h_2.a(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters);
    }

    public h_2 composeRequestBody(r_2 scalarTypeAdapters) {
        return t1.h_2.a(this, false, true, scalarTypeAdapters);
    }

    public o_2<Data> parse(g_2 source, r_2 scalarTypeAdapters) {
        return q_2.a(source, this, scalarTypeAdapters);
    }

    /**
     * Uses the default r_2.c_4 adapters; pass an r_2 instead when custom scalar types must be
     * converted.
     */
    public h_2 composeRequestBody() {
        return t1.h_2.a(this, false, true, r_2.c_4);
    }

    public o_2<Data> parse(g_2 source) {
        return parse(source, r_2.c_4);
    }

    /**
     * Copies the whole body into a new cb.e_2 buffer before parsing, so the body is read once in
     * full.
     */
    public o_2<Data> parse(h_2 body, r_2 scalarTypeAdapters) {
        return parse(new cb.e_2().c0(body), scalarTypeAdapters);
    }

    public o_2<Data> parse(h_2 body) {
        return parse(body, r_2.c_4);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String username;

        Builder() {
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        /**
         * Checks here too so an unset username fails at build time with the same message, not
         * later in the request.
         */
        public CheckUserLoginQuery build() {
            t_2.b(username, "username == null");
            return new CheckUserLoginQuery(username);
        }
    }

    /**
     * Holds the one operation variable; valueMap and marshaller must list the same names, or
     * lookups by name and the written request disagree.
     */
    public static final class Variables extends l_2.c_2 {
        private final String username;

        /**
         * LinkedHashMap keeps insertion order, so valueMap iterates in the same order the
         * marshaller writes. It is transient, so it is not serialized with the object.
         */
        private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

        Variables(String username) {
            this.username = username;
            this.valueMap.put("username", username);
        }

        public String username() {
            return username;
        }

        @Override public Map<String, Object> valueMap() {
            // Callers get a read-only view; a put on it throws instead of silently changing the
            // variables.
            return Collections.unmodifiableMap(valueMap);
        }

        @Override public f_2 marshaller() {
            return new f_2() {
                @Override public void marshal(t1.g_2 writer) {
                    writer.e("username", username);
                }
            };
        }
    }

    /**
     * Root of the response. users may be null, because its field is declared nullable (true) in
     * $responseFields.
     */
    public static class Data implements l_2.b_2 {
        final List<User2> users;

        /**
         * These caches are filled on first use and never cleared; that is only sound while users
         * is not mutated after construction.
         */
        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        /**
         * The argument map tells the reader that "users" was requested with the username variable,
         * so it resolves the same field the query asked for.
         */
        static final p_2[] $responseFields = {
                p_2.b("users", "users", new s_2(1)
                        .b("username", new s_2(2)
                                .b("kind", "Variable")
                                .b("variableName", "username")
                                .a())
                        .a(), true, Collections.emptyList())
        };

        public Data(List<User2> users) {
            this.users = users;
        }

        public List<User2> users() {
            return this.users;
        }

        @Override
        public t1.n_2 marshaller() {
            return new t1.n_2() {
                @Override
                public void marshal(t1.p_2 writer) {
                    writer.a($responseFields[0], users, new t1.p_2.b_2() {
                        @Override
                        public void write(List items, t1.p_2.a_2 listItemWriter) {
                            // The raw List is cast unchecked; a list holding anything but User2
                            // would throw ClassCastException here.
                            for (User2 $item : (List<User2>)items) {
                                listItemWriter.a($item.marshaller());
                            }
                        }
                    });
                }
            };
        }

        @Override
        public String toString() {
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
                return ((this.users == null) ? (that.users == null) : this.users.equals(that.users));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Two threads may both compute the hash; that is harmless, since each gets the same
            // value from the same fields.
            if (!$hashCodeMemoized) {
                int h = 1;
                // Multiplying by 1000003 before each XOR makes the result depend on field order;
                // here it is 1000003 ^ users.hashCode(), or 1000003 for null users.
                h *= 1000003;
                h ^= (users == null) ? 0 : users.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class DataMapper implements t1.m_2<Data> {
            final User2.UserMapper userFieldMapper = new User2.UserMapper();

            @Override
            public Data map(t1.o_2 reader) {
                // Each list element is read as a nested object with userFieldMapper; the outer
                // cast is unchecked and relies on the reader returning a List of what the callback
                // yields.
                final List<User2> users = (List<User2>) reader.a($responseFields[0], new t1.o_2.b_2<User2>() {
                    @Override
                    public User2 read(t1.o_2.a_2 reader) {
                        return reader.a(new t1.o_2.c_2<User2>() {
                            @Override
                            public User2 read(t1.o_2 reader) {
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
     * One user record. __typename, id, username and email are required and checked for null in the
     * constructor; firstName, lastName and role may be null.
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
         * The order of this array is the index each mapper and marshaller uses; inserting a field
         * shifts every index after it. The boolean marks the field nullable and must agree with
         * the constructor checks.
         */
        static final p_2[] $responseFields = {
                p_2.d("__typename", "__typename", null, false, Collections.emptyList()),
                p_2.a("id", "id", null, false, FieldType.ID, Collections.emptyList()),
                p_2.d("firstName", "firstName", null, true, Collections.emptyList()),
                p_2.d("lastName", "lastName", null, true, Collections.emptyList()),
                p_2.d("username", "username", null, false, Collections.emptyList()),
                p_2.d("email", "email", null, false, Collections.emptyList()),
                p_2.d("role", "role", null, true, Collections.emptyList())
        };

        public User2(String __typename, String id, String firstName, String lastName, String username, String email, String role) {
            // A response missing a required field fails here with a NullPointerException naming
            // that field, not later in use.
            this.__typename = t_2.b(__typename, "__typename == null");
            this.id = t_2.b(id, "id == null");
            this.firstName = firstName;
            this.lastName = lastName;
            this.username = t_2.b(username, "username == null");
            this.email = t_2.b(email, "email == null");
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

        public t1.n_2 marshaller() {
            return new t1.n_2() {
                @Override
                public void marshal(t1.p_2 writer) {
                    writer.b($responseFields[0], __typename);
                    // id is an ID-typed field, so it goes through the custom-scalar writer with a
                    // cast to p_2.d_2; the p_2.a entry at index 1 must stay a p_2.d_2.
                    writer.c((p_2.d_2) $responseFields[1], id);
                    writer.b($responseFields[2], firstName);
                    writer.b($responseFields[3], lastName);
                    writer.b($responseFields[4], username);
                    writer.b($responseFields[5], email);
                    writer.b($responseFields[6], role);
                }
            };
        }

        @Override
        public String toString() {
            if ($toString == null) {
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
                // Required fields are compared directly, since the constructor guarantees they are
                // non-null; nullable ones count null as equal only to null.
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
            if (!$hashCodeMemoized) {
                int h = 1;
                // Worked start: after the first step, h is 1 * 1000003 = 1000003, then XORed with
                // __typename.hashCode(). int overflow is expected and only wraps.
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

        public static final class UserMapper implements t1.m_2<User2> {
            @Override
            public User2 map(t1.o_2 reader) {
                final String __typename = reader.b($responseFields[0]);
                // The custom-scalar read returns Object; the cast assumes the ID adapter in use
                // yields a String.
                final String id = (String) reader.d((p_2.d_2) $responseFields[1]);
                final String firstName = reader.b($responseFields[2]);
                final String lastName = reader.b($responseFields[3]);
                final String username = reader.b($responseFields[4]);
                final String email = reader.b($responseFields[5]);
                final String role = reader.b($responseFields[6]);
                return new User2(__typename, id, firstName, lastName, username, email, role);
            }
        }
    }
}
